/*
 * Fetches live video channel data for one group as a one-shot background load. fetchGroup builds a
 * batch with addGroupRequest, executes it, and hands the whole response to VideoChannelParser to
 * get a GroupList. Any exception becomes a LoadResult that carries the error together with the
 * value held before, if any. addGroupRequest is public and static, so it can also fill batches
 * built elsewhere.
 */
package ok.android.api.a.groups;

import android.content.Context;

import ok.android.api.loader.BaseLoader;
import ok.android.api.loader.LoadError;
import ok.android.api.loader.LoadResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.api.info.request.group.FieldFilter;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.json.JsonBody;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.json2.DebugLog;
import ru.ok.video.channel.VideoChannelParser;

public class GroupLoader extends BaseLoader<LoadResult<GroupList>>
{
    /**
     * Owner id for the channel request; fixed for the loader's lifetime.
     */
    final String groupId;

    @Override public LoadResult<GroupList> loadInBackground()
    {
        return fetchGroup();
    }

    public GroupLoader(Context context, String groupId)
    {
        super(context);
        this.groupId = groupId;
    }

    public LoadResult<GroupList> fetchGroup()
    {
        try
        {
            BatchRequests requests = new BatchRequests();
            // With subscribe set to true, the batch also carries the user's group info and those
            // groups' live channels.
            addGroupRequest(requests, groupId, true);
            ApiBatch apiBatch = new ApiBatch(requests, "groups");
            JsonBody jsonBody = ApiClient.getInstance().execute(apiBatch);
            // The parser reads the whole batch response, which covers every request added above.
            GroupList result = VideoChannelParser.parseChannel(jsonBody);
            return new LoadResult<GroupList>(result);
        }
        catch (Exception e)
        {
            DebugLog.error(e);
            // Every exception, not only API ones, is mapped to an ErrorType. The server subtype is
            // filled only for error responses from the server.
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if ((errorType == ErrorType.SERVER_RETURN_ERROR) && (e instanceof ErrorResponseException))
            {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            // The last held value, or null when there is none, travels with the error.
            return new LoadResult<GroupList>((data == null) ? null : data.getValue(),
                    new LoadError(errorType, serverErrorType));
        }
    }

    /**
     * Always adds a live-channel request for groupId with five channel fields. With subscribe true
     * it adds three more: a field filter limited to UID and PRIVATE, a live-channel request, and a
     * group-info request. The last two take their group ids from a SupplierRequest.
     */
    public static void addGroupRequest(BatchRequests requests, String groupId, boolean subscribe)
    {
        requests.add(new ChannelsByOwnerRequest(
                groupId, ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID, ChannelField.TOTAL_MOVIES));
        if (subscribe)
        {
            FieldFilter fieldFilter = new FieldFilter(
                    GroupField.UID,
                    GroupField.PRIVATE);

            ChannelsByOwnerRequest allLiveChannelsByOwnerRequest = new ChannelsByOwnerRequest(
                    null, new RequestParamWriter(new SupplierRequest("group.getUserGroupsInfo.group_ids")),
                    ChannelsByOwnerRequest.ChannelType.LIVE,
                    ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);
            GroupInfoRequest groupInfoRequest = new GroupInfoRequest(
                    new RequestParamWriter(new SupplierRequest("group.getUserGroupsInfo.group_ids")),
                    GroupField.values());
            // add returns the batch, so the three requests are chained in this order.
            requests.add(fieldFilter).add(allLiveChannelsByOwnerRequest).add(groupInfoRequest);
        }
    }
}
