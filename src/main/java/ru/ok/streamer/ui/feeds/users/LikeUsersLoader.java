/*
 * Loads one page of the users who liked an item, together with their live channels, in a single
 * batched API call. The channels request takes its owner ids from the like request's user ids in
 * the same batch. parseResponse joins channels to users by owner id, stores the paging anchor as
 * the cache key, sets the has-more flag and appends the page to the inherited data.
 * requestLikeUsers returns the whole accumulated list, or an error result. getData returns what is
 * already held without a request.
 */
package ru.ok.streamer.ui.feeds.users;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiCauseException;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.a.like.request.LikeInfoRequest;
import ru.ok.geo.PagedResult;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.model.User;
import ru.ok.a.n.parser.UsersPageParser;
import ru.ok.a.n.request.UserField;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.json2.DebugLog;

/***
 * CachedLoader for the users who liked an item, together with their live channels
 */

public class LikeUsersLoader extends CachedLoader {

    private final LikeInfo summary;
    /**
     * Number of users requested per page.
     */
    private final int pageSize;

    @Override
    protected Object getData() {
        return getCachedResult();
    }

    @Override
    protected Object load() {
        return requestLikeUsers();
    }

    protected LikeUsersLoader(Context context, LikeInfo summary, int pageSize) {
        super(context);
        this.summary = summary;
        this.pageSize = pageSize;
    }

    protected ListResult<FeedItem> requestLikeUsers() {
        DebugLog.debug("request loading indicator");

        ServerErrorType serverErrorType = null;

        try {
            BatchRequests batch = new BatchRequests();

            // getCacheKey supplies the anchor that the previous parseResponse stored, so each call
            // fetches the page after the last one loaded.
            LikeInfoRequest likeInfoRequest = new LikeInfoRequest(summary.likeId, pageSize, getCacheKey(),
                    buildFieldsParam(UserField.values()));
            // channels of the users returned by the like request in the same batch
            ChannelsByOwnerRequest channelsRequest = new ChannelsByOwnerRequest(new RequestParamWriter(new SupplierRequest("like.getInfo.user_ids")), null, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.values());

            batch.add(likeInfoRequest);
            batch.add(channelsRequest);

            // Both requests go out as one batch, so the channels request can refer to the like
            // response's user ids.
            ApiBatch apiBatch = new ApiBatch(batch, "like_users");
            JsonBody response = ApiClient.getInstance().execute(apiBatch);
            parseResponse(response);
            // Returns every page accumulated so far, not just this one; it is an empty list if
            // data is still null because parsing failed.
            return new ListResult<>(data != null ? ((ListResult<FeedItem>) data).getValue() : new ArrayList<>());
        } catch (ApiException e) {
            DebugLog.error(e);
            ErrorType errorType = ErrorUtils.getErrorType(e);
            // A server error type is only derived for SERVER_RETURN_ERROR raised as an
            // ErrorResponseException; otherwise it stays null.
            if (errorType == ErrorType.SERVER_RETURN_ERROR) {
                if (e instanceof ErrorResponseException) {
                    ErrorResponseException serverError = (ErrorResponseException) e;
                    serverErrorType = ErrorUtils.getServerErrorType(serverError);
                }
            }
            return new ListResult<>(errorType, serverErrorType);
        }
    }

    private void parseResponse(JsonBody response) throws ApiCauseException {
        try {
            JSONObject resp = response.getJsonObject();

            JSONObject likeResp = resp.optJSONObject("like_getInfo_response");
            JSONObject channelResp = resp.optJSONObject("video_getChannel_response");

            PagedResult<List<User>> users = new UsersPageParser(likeResp).parse();
            PagedResult<List<Channel2>> channelsPage = ChannelListParser.parsePage(channelResp);

            // Channels are keyed by their owner's id and looked up by user id; a user without a
            // channel gets a StreamerGroup with null.
            Map<String, Channel2> channelsByUserId = new HashMap<>();
            for(Channel2 channel : channelsPage.getData()) {
                // When two channels share an owner, the later one wins.
                channelsByUserId.put(channel.ownerId, channel);
            }

            List<FeedItem> feedItems = new ArrayList<>(users.getData().size());
            for(User user : users.getData()) {
                feedItems.add(new StreamerGroup(user, channelsByUserId.get(user.getId())));
            }

            // A page of 30 users with an anchor stores that anchor and sets hasMore to true. An
            // empty page clears the key and sets hasMore to false, even if an anchor came back.
            setCacheKey(users.getData().size() > 0 ? users.getAnchor() : null);
            setHasMore(!TextUtils.isEmpty(users.getAnchor()) && users.getData().size() > 0);

            // The result holder is created lazily on the first parsed page and then reused, so
            // later pages append to it.
            if (data == null || ((ListResult<FeedItem>) data).getValue() == null) {
                data = new ListResult<>(new ArrayList<>());
            }

            ((ListResult<FeedItem>) data).getValue().addAll(feedItems);

        } catch (JSONException e) {
            // A JSON error is only logged; data keeps the earlier pages, and requestLikeUsers
            // returns them as a normal result.
            DebugLog.error(e);
        }
    }

    protected ListResult<FeedItem> getCachedResult() {
        // Gives an empty list when nothing has been loaded yet.
        return new ListResult<>(data != null ? ((ListResult<FeedItem>) data).getValue() : Collections.emptyList());
    }

    /**
     * Joins "namespace.name" for each field with a non-empty name, separated by commas. Two fields
     * a and b in namespace ns give "ns.a,ns.b", and an empty array gives an empty string.
     */
    private static String buildFieldsParam(UserField[] userFields) {
        StringBuilder sb = new StringBuilder();
        for (UserField field : userFields) {
            if (TextUtils.isEmpty(field.getName())) continue;
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(field.getNamespace());
            sb.append('.');
            sb.append(field.getName());
        }
        return sb.toString();
    }
}
