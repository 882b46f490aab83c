/*
 * Fetches one video by id as a one-shot background load, batched with owner user and group info,
 * and turns the response into a ChannelsBundle. loadInBackground runs fetchVideo, which reports
 * any failure as an error SingleItemResult instead of throwing. fetchVideo keeps no state between
 * calls.
 */
package ok.android.api.a.movies;

import android.content.Context;

import java.util.Collections;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.video.parser.responses.VideoGetParser;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.json2.DebugLog;

public class VideoGetLoader extends BaseLoader<SingleItemResult>
{
    private final String videoId;

    @Override public SingleItemResult loadInBackground()
    {
        return fetchVideo();
    }

    public VideoGetLoader(Context context, String videoId)
    {
        super(context);
        this.videoId = videoId;
    }

    public SingleItemResult fetchVideo()
    {
        DebugLog.debugFormat("%s", videoId);
        try {
            // A one-element id list, with every video field requested.
            VideoGetRequest videoGet = new VideoGetRequest(Collections.singletonList(videoId),
                    VideoGetRequest.VideoField.values());

            // Owner ids come through a SupplierRequest; only NAME and PIC_190x190 are requested.
            final UserInfoRequest userInfoRequest = new UserInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.get.owner_ids")),
                    false, UserField.NAME, UserField.PIC_190x190);
            // Group lookups are limited to UID, NAME, AVATAR and GROUP_MAIN_PHOTO.
            final GroupInfoRequest groupInfoRequest = new GroupInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.get.group_ids")), GroupField.UID, GroupField.NAME,
                    GroupField.AVATAR, GroupField.GROUP_MAIN_PHOTO);
            BatchRequests batchRequests = new BatchRequests().add(videoGet).add(userInfoRequest).add(groupInfoRequest);

            ApiBatch batch = new ApiBatch(batchRequests, "video_get");

            // The parser receives the whole batch JSON object, so it sees all three answers.
            ChannelsBundle channels = VideoGetParser.parseVideoResult(
                    ApiClient.getInstance().execute(batch).getJsonObject());

            return new SingleItemResult(channels);
        }
        catch (Exception e)
        {
            DebugLog.error(e);
            // Any exception becomes an ErrorType. The server subtype is filled only for error
            // responses of type SERVER_RETURN_ERROR.
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if ((errorType == ErrorType.SERVER_RETURN_ERROR) && (e instanceof ErrorResponseException)) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new SingleItemResult(errorType, serverErrorType);
        }
    }

}
