/*
 * Reads and changes the current account's live-channel subscriptions through the shared ApiClient.
 * subscribe and unsubscribe build a LIVE-channel request for either a user owner or a group owner
 * and return whether the server reported success. fetchPage sends one batch that lists the
 * subscribed channels together with their owning users and groups, and parses the reply into a
 * paged result. The two paths handle errors differently: toggles turn an ApiException into false,
 * while page loads rethrow it as a LoadException carrying a LoadError.
 */
package ru.ok.streamer.ui.profile.remote;

import io.reactivex.Single;

import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.geo.PagedResult;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.response.SuccessUtils;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.app.channel.StreamPageParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.json2.DebugLog;
import ru.ok.api.video.GetUserSubscriptionsRequest;
import ru.ok.streamer.list.LoadException;
import ru.ok.streamer.ui.profile.repository.SubscriptionsSource;

/**
 * Remote SubscriptionsSource that talks to the API through ApiClient. Every call is wrapped into a
 * Single from a lambda, so each request runs inside that lambda rather than in the public method.
 */
public class RemoteSubscriptionsSource implements SubscriptionsSource {

    @Override
    public Single<Boolean> subscribe(boolean isUser, String userOrGroupId) {
        return Single.fromCallable(() -> subscribeRequest(isUser, userOrGroupId));
    }

    /**
     * Exactly one of userId and groupId is set, and isUser picks which one. For example,
     * isUser=false with "123" sends userId=null and groupId="123".
     */
    private Boolean subscribeRequest(boolean isUser, String userOrGroupId) throws Exception {
        String userId = null;
        String groupId = null;
        if (isUser) {
            userId = userOrGroupId;
        } else {
            groupId = userOrGroupId;
        }

        SubscribeByAlbumOwnerRequest request = new SubscribeByAlbumOwnerRequest(
                userId,
                groupId,
                ChannelsByOwnerRequest.ChannelType.LIVE
        );

        // A false result means either the server answered without success or an ApiException was
        // caught and logged in executeBoolRequest. Callers can't tell these two cases apart.
        return executeBoolRequest(request);
    }

    @Override
    public Single<Boolean> unsubscribe(boolean isUser, String userOrGroupId) {
        return Single.fromCallable(() -> unsubscribeRequest(isUser, userOrGroupId));
    }

    /**
     * Mirrors subscribeRequest: the same id split and the same LIVE channel type, sent as an
     * unsubscribe request.
     */
    private Boolean unsubscribeRequest(boolean isUser, String userOrGroupId) throws Exception {
        String userId = null;
        String groupId = null;
        if (isUser) {
            userId = userOrGroupId;
        } else {
            groupId = userOrGroupId;
        }

        UnsubscribeByAlbumOwnerRequest request = new UnsubscribeByAlbumOwnerRequest(
                userId,
                groupId,
                ChannelsByOwnerRequest.ChannelType.LIVE
        );

        return executeBoolRequest(request);
    }

    @Override
    public Single<PagedResult<List<FeedItem>>> fetchPage(String cursor, String userId) {
        return Single.fromCallable(() -> loadSubscriptionsPage(userId, cursor));
    }

    /**
     * The arguments come in the reverse order from fetchPage (userId first, then cursor). The
     * cursor is null on a first or refreshed load, because CursorSubscriptionsPageLoader clears
     * it.
     */
    private static PagedResult loadSubscriptionsPage(String userId, String cursor) throws Exception {
        try {
            GetUserSubscriptionsRequest request = new GetUserSubscriptionsRequest(
                    userId,
                    cursor,
                    ChannelField.ID,
                    ChannelField.SUBSCRIBED,
                    ChannelField.OWNER_ID,
                    ChannelField.SUBSCRIBER_COUNT,
                    ChannelField.IMAGE_URL,
                    ChannelField.MOVIES_SYSTEM_TAGS,
                    ChannelField.MOVIES_TAGS,
                    ChannelField.PROVIDER,
                    ChannelField.TAGS,
                    ChannelField.TITLE,
                    ChannelField.TYPE,
                    ChannelField.TOTAL_VIEWS);

            // The user and group requests take their ids from the subscriptions request's output
            // through the named supplier keys rather than from literal lists. That is why all
            // three requests travel together in one batch.
            UserInfoRequest userInfoRequest = new UserInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.getUserSubscriptions.channel_owner_user_ids")),
                    false, UserField.UID, UserField.NAME, UserField.PIC_190x190, UserField.INTERNAL_PIC_ALLOW_EMPTY);

            GroupInfoRequest groupInfoRequest = new GroupInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.getUserSubscriptions.channel_owner_group_ids")),
                    GroupField.values());

            BatchRequests batchRequests = new BatchRequests()
                    .add(request)
                    .add(userInfoRequest)
                    .add(groupInfoRequest);

            ApiBatch batch = new ApiBatch(batchRequests, "user_subscriptions");

            // The parser looks up the subscriptions part of the batch reply under this response
            // key, so the key must match the request's method name.
            return StreamPageParser.parsePage(ApiClient.getInstance().execute(batch), "video_getUserSubscriptions_response");
        } catch (ApiException e) {
            // serverErrorType is filled only when the error type is SERVER_RETURN_ERROR and the
            // exception is an ErrorResponseException. Otherwise it stays null. Exceptions other
            // than ApiException are not caught here and reach the Single unchanged.
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException)
                    ? ErrorUtils.getServerErrorType((ErrorResponseException) e) : null;
            throw new LoadException(new LoadError(errorType, serverErrorType));
        }
    }

    /**
     * This is shared by subscribe and unsubscribe. It never throws an ApiException; it logs the
     * exception and returns false instead.
     */
    private boolean executeBoolRequest(BaseRequest request) {
        try {
            return SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        } catch (ApiException e) {
            DebugLog.error(e);
            return false;
        }
    }

}
