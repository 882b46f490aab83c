/*
 * Loads subscribers page by page for a user or channel and keeps every loaded page in one growing
 * list. Each load sends one batched API call that fetches a page of subscriber ids with their user
 * info and live-channel state. SubscribersParser turns the response into StreamerGroup items and a
 * paging anchor. Subscribers on the live chat block list are then filtered out. The anchor becomes
 * the cache key for the next load, and an empty anchor ends paging.
 */
package ru.ok.streamer.ui.profile.subscribers;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.api.donation.parser.LiveChatBlockParser;
import ru.ok.video.chat.LiveChatBlockListRequest;
import ru.ok.model.common.PageResult;
import ru.ok.api.video.request.GetChannelSubscribersRequest;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.geo.PagedResult;
import ru.ok.model.User;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.parser.responses.SubscribersParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;

public class SubscribersLoader extends CachedLoader<ListResult<StreamerGroup>> {

    /**
     * Passed through unchanged to GetChannelSubscribersRequest, which may receive a null for one
     * of them.
     */
    final String userId;
    final String channelId;

    protected SubscribersLoader(final Context context, final String userId, final String channelId) {
        super(context);
        this.userId = userId;
        this.channelId = channelId;
    }

    @Override
    public ListResult<StreamerGroup> load() {
        ErrorType apiError = null;
        ServerErrorType serverError = null;

        try {

            GetChannelSubscribersRequest subscribersRequest;
            // getCacheKey() acts as the page anchor: the anchor saved from the previous load, so
            // each call asks for the next page.
            subscribersRequest = new GetChannelSubscribersRequest(userId,
                channelId, ChannelsByOwnerRequest.ChannelType.LIVE, getCacheKey());

            // This request and the channel request below take their ids from a parameter named
            // after the subscribers call's id field, so all three resolve in the one batch.
            UserInfoRequest userInfoRequest = new UserInfoRequest(buildIdsParam("video.getChannelSubscribers.channel_subscriber_ids"), false,
                UserField.UID, UserField.NAME, UserField.PIC_190x190, UserField.INTERNAL_PIC_ALLOW_EMPTY);

            final ChannelsByOwnerRequest request = new ChannelsByOwnerRequest(buildIdsParam("video.getChannelSubscribers.channel_subscriber_ids"), null,
                ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.OWNER_ID, ChannelField.SUBSCRIBER_COUNT);

            ApiBatch apiBatch = new ApiBatch(new BatchRequests()
                .add(subscribersRequest)
                .add(userInfoRequest)
                .add(request), "subscribers");
            // One execute call sends all three requests; the parser joins users and channels into
            // StreamerGroup items plus the next anchor.
            PagedResult<List<StreamerGroup>> result = SubscribersParser.loadSubscribers(ApiClient.getInstance().execute(apiBatch));
            // The block list has its own paging, so it is fetched from its first page rather than
            // with this page's anchor.
            ArrayList<StreamerGroup> newSubscribers = excludeBlocked(null, result.getData());
            // Updated only after a successful parse. On an ApiException the key stays unchanged,
            // so the next load asks for the same page again.
            setCacheKey(result.getAnchor());
            // For example, an anchor of "" or null sets hasMore to false, so the list stops asking
            // for further pages.
            setHasMore(!TextUtils.isEmpty(result.getAnchor()));
            // The first page, or one after data was cleared, starts a fresh list; later pages are
            // added to the end of it.
            if (data == null || data.getValue() == null) {
                data = new ListResult<>(new ArrayList<>());
            }

            data.getValue().addAll(newSubscribers);
            // The list is wrapped in a new ListResult, so the caller gets the full set of pages
            // loaded so far, not just this page.
            return new ListResult<>(data != null ? data.getValue() : new ArrayList<>());
        } catch (ApiException error) {
            DebugLog.error(error);
            apiError = ErrorUtils.getErrorType(error);
            if (apiError == ErrorType.SERVER_RETURN_ERROR) {
                if (error instanceof ErrorResponseException) {
                    serverError = ErrorUtils.getServerErrorType((ErrorResponseException) error);
                }
            }
        }
        // Reached only on failure; the result carries error types instead of items, and the pages
        // already gathered stay in data.
        return new ListResult<>(apiError, serverError);
    }


    /**
     * Wraps a SupplierRequest with the given name in a RequestParamWriter. In this file the names
     * point to id fields returned by another request in the same batch.
     */
    public static RequestParamWriter buildIdsParam(final String name) {
        SupplierRequest request = new SupplierRequest(name);
        return new RequestParamWriter(request);
    }

    /**
     * Returns the pages gathered so far, or an empty list when nothing has loaded yet.
     */
    protected ListResult<StreamerGroup> getCachedResult() {
        return new ListResult<>(data != null ? data.getValue() : Collections.emptyList());
    }

    // Drops subscribers that are on the live chat block list
    private static ArrayList<StreamerGroup> excludeBlocked(final String cacheKey, final List<StreamerGroup> subscribers) {
        final ArrayList<StreamerGroup> result = new ArrayList<>();
        // The block list is fetched again on each page load, and users are compared by
        // getUser().getId() against the uid of each blocked user.
        final HashSet<String> blockedIds = loadBlockedIds(cacheKey);
        for (StreamerGroup subscriber : subscribers) {
            if (!blockedIds.contains(subscriber.getUser().getId())) {
                // Subscribers stay in their original order; blocked ones are simply skipped.
                result.add(subscriber);
            }
        }
        return result;
    }

    private static HashSet<String> loadBlockedIds(final String cacheKey) {
        // With a null cacheKey the block list request starts from its first page.
        final LiveChatBlockListRequest blockListRequest = new LiveChatBlockListRequest(cacheKey, 20);

        final UserInfoRequest userInfoRequest = new UserInfoRequest(
            buildIdsParam("video.getLiveChatBlockList.uids"),
            false,
            UserField.NAME, UserField.PIC_190x190
        );

        final ApiBatch apiBatch = new ApiBatch(new BatchRequests()
            .add(blockListRequest)
            .add(userInfoRequest), "block-list");

        PageResult pageResult = null;
        try {
            pageResult = LiveChatBlockParser.parseLiveChatBlockList(ApiClient.getInstance().execute(apiBatch).getJsonObject());
        } catch (Exception e) {
            DebugLog.error(e);
        }


        final HashSet<String> blockedIds = new HashSet<>();
        if (pageResult != null) {
            for (User u : pageResult.items) {
                blockedIds.add(u.uid);
            }
        }
        return blockedIds;
    }


}
