/*
 * Runs a quick search for a query as one batched API call on the network executor, parses the
 * video, user and group sections into a SearchResult, and hands it to the listener on the UI
 * thread. Later calls page a single section forward from its anchor and merge the page into the
 * stored result, while the subscribe calls change live-channel subscriptions by owner and patch
 * the stored channel maps. The query, result and error fields are shared state written on the UI
 * thread: a response is kept only if the query it was issued for is still current, and paging and
 * subscribing read the stored result, so a query must have succeeded first. Whether a separate
 * all-video section is requested and parsed depends on the "search.videos.enabled" flag from PMS,
 * read again at each use.
 */
package ru.ok.streamer.ui.search;

import static ru.ok.geo.Direction.FORWARD;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.request.BaseRequest;
import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchItem;
import ru.ok.api.search.model.SearchResult;
import ru.ok.api.search.parser.SearchResultParser;
import ru.ok.search.QuickSearchRequest;
import ru.ok.json.JsonBody;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.a.p.video.VideoGetRequest.VideoField;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.net.error.ApiException;
import ru.ok.response.SuccessUtils;
import ru.ok.json2.DebugLog;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.BaseFragment;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;

/**
 * getContext(), used for every PMS flag read, comes from the BaseFragment parent.
 */
public final class QuickSearchController extends BaseFragment {

    /**
     * onResultUpdated always receives the whole stored result, and onLoadMoreFinished ends a page
     * request for one type, whether or not anything was merged.
     */
    interface ResultListener {
        void onResultUpdated(SearchResult result, ErrorType error);

        void onLoadMoreFinished(EntityType type);
    }

    /**
     * May be null; each delivery path below checks it before calling.
     */
    private ResultListener listener;
    private SearchResult result; // result of current query
    private ErrorType error;     // error of current query
    private String query;        // currently selected query

    public static QuickSearchController create() {
        return new QuickSearchController();
    }

    /**
     * Replays the stored result at once, so a listener attached after the search finished still
     * sees it; when only an error is stored, the result is null and nothing is replayed.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
        if (listener != null && result != null) {
            listener.onResultUpdated(result, error);
        }
    }

    /**
     * The field is set before the request is dispatched, so an older response is dropped by
     * publishQueryResultWithError: after setQuery("a") then setQuery("ab"), a late answer for "a"
     * is ignored.
     */
    public void setQuery(String query) {
        this.query = query;
        NetworkExecutor.execute(() -> startQuickSearch(query));
    }

    private void startQuickSearch(String query) {
        loadQuickSearch(query);
    }

    /**
     * The section is looked up in the stored result on the caller's thread; with no result yet, or
     * no section of that type, the request ends at once.
     */
    public void loadMore(EntityType entityType) {
        SearchItem searchItem = findResult(result, entityType);

        if (searchItem == null) {
            DebugLog.warn("Can't find result with type %s", entityType);
            listener.onLoadMoreFinished(entityType);
            return;
        }

        NetworkExecutor.execute(() -> loadMoreResult(entityType, searchItem));
    }

    private void loadMoreResult(EntityType entityType, SearchItem searchItem) {
        // Reads the query field when the task runs on the worker thread, not when loadMore was
        // called.
        requestMore(query, entityType, searchItem.anchor);
    }

    /**
     * Builds a "search_next" batch: a page of 20 items after the anchor for the requested type,
     * plus user and group info for the owners of returned videos, then merges the parsed page on
     * the UI thread.
     */
    private void requestMore(String query, EntityType entityType, String anchor) {
        BatchRequests requests = new BatchRequests();
        // For any type other than VIDEO_LIVE this request carries the page itself, with no source
        // filter unless the type is VIDEO_LIVE; for USER it is a plain USER page request.
        QuickSearchRequest videoLiveRequest = new QuickSearchRequest(query, 20, entityType,
                anchor, FORWARD, buildFieldsParam(true, true, true, true),
                entityType == EntityType.VIDEO_LIVE ? "[{\"type\": \"video\", \"duration\": \"ANY\", \"video_source\":\"LIVE_APP\"}]" : null);

        QuickSearchRequest videoRequest = new QuickSearchRequest(query, 20, entityType,
                anchor, FORWARD, buildFieldsParam(true, true, true, true),
                entityType == EntityType.VIDEO ? "[{\"type\": \"video\", \"duration\": \"ANY\", \"video_source\":\"ANY\"}]" : null);

        // VIDEO_LIVE is never sent as a type: both requests are rebuilt as VIDEO, the first
        // keeping the live-app source filter and the second with no filter.
        if (entityType == EntityType.VIDEO_LIVE) {

            videoLiveRequest = new QuickSearchRequest(query, 20, EntityType.VIDEO,
                    anchor, FORWARD, buildFieldsParam(true, true, true, true),
                    "[{\"type\": \"video\", \"duration\": \"ANY\", \"video_source\":\"LIVE_APP\"}]");

            videoRequest = new QuickSearchRequest(query, 20, EntityType.VIDEO,
                    anchor, FORWARD, buildFieldsParam(true, true, true, true),
                    null);
        }

        // The user info request takes its id parameter from a supplier keyed by this name instead
        // of a fixed list, so owners are fetched within the same batch.
        SupplierRequest videoOwnerIdSupplierUsers = new SupplierRequest("search.quick.video_owner_user_ids");
        RequestParamWriter requestParamWriterUsers = new RequestParamWriter(videoOwnerIdSupplierUsers);
        UserInfoRequest videoOwnerUsers = new UserInfoRequest(requestParamWriterUsers, false,
                UserField.UID, UserField.PIC_190x190, UserField.NAME, UserField.LOCATION);

        SupplierRequest videoOwnerIdSupplierGroups = new SupplierRequest("search.quick.video_owner_group_ids");
        RequestParamWriter requestParamWriterGroups = new RequestParamWriter(videoOwnerIdSupplierGroups);
        GroupInfoRequest videoOwnerGroups = new GroupInfoRequest(requestParamWriterGroups,
                GroupField.NAME, GroupField.AVATAR, GroupField.GROUP_MAIN_PHOTO,
                GroupField.UID, GroupField.MEMBERS_COUNT, GroupField.COUNTRY,
                GroupField.PRIVATE, GroupField.CITY, GroupField.COUNTRY);

        // The paged request always goes first; the second video request is added only when the
        // flag is on, before the owner lookups.
        requests.add(videoLiveRequest);
        if (PMS.from(getContext()).getBooleanValue("search.videos.enabled", false))
            requests.add(videoRequest);
        requests.add(videoOwnerUsers);
        requests.add(videoOwnerGroups);

        ApiBatch batch = new ApiBatch(requests, "search_next");

        try {
            ApiClient apiClient = ApiClient.getInstance();
            JsonBody response = apiClient.execute(batch);
            JSONObject jsonObject = response.getJsonObject();

            // Owners are indexed by uid so parseItem can attach them to the items it builds; a
            // repeated uid keeps the last entry.
            ArrayList<User> users = UserListParser.parse(jsonObject.optJSONArray("users_getInfo_response"));
            Map<String, User> usersMap = new HashMap<>();
            for (User user : users) {
                usersMap.put(user.uid, user);
            }

            List<SimpleUser> groups = GroupInfoParser.parse(jsonObject.optJSONArray("group_getInfo_response"));
            Map<String, SimpleUser> groupsMap = new HashMap<>();
            for (SimpleUser group : groups) {
                groupsMap.put(group.uid, group);
            }
            // With the flag on, "search_quick_response" is read as an array and every entry is
            // parsed with the same requested type; with it off, it is a single object.
            if (PMS.from(getContext()).getBooleanValue("search.videos.enabled", false)) {
                JSONArray jsonArray = jsonObject.getJSONArray("search_quick_response");

                final ArrayList<SearchItem> items = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    SearchItem item = SearchResultParser.parseItem(jsonArray.getJSONObject(i),
                            entityType, usersMap, groupsMap);
                    items.add(item);
                }

                // Each parsed item is posted separately; applyResult matches each one by its own
                // type and the anchor the page was requested with.
                for (int i = 0; i < jsonArray.length(); i++) {
                    SearchItem item = items.get(i);
                    ThreadUtil.runOnUiThread(() -> deliverResultNoError(entityType, anchor, item));
                }
            } else {
                SearchItem item = SearchResultParser.parseItem(jsonObject.getJSONObject("search_quick_response"), entityType,
                        usersMap, groupsMap);

                ThreadUtil.runOnUiThread(() -> deliverResult(entityType, anchor, item));
            }
        } catch (final Exception e) {
            ThreadUtil.runOnUiThread(() -> deliverError(entityType, anchor, e));
            DebugLog.error(e);
        }
    }

    private void deliverResultNoError(final EntityType entityType, final String anchor, final SearchItem searchItem) {
        applyResult(entityType, anchor, searchItem, null);
    }

    private void deliverResult(final EntityType entityType, final String anchor, final SearchItem searchItem) {
        applyResult(entityType, anchor, searchItem, null);
    }

    private void deliverError(final EntityType entityType, final String anchor, Exception exc) {
        ErrorType errorType = ErrorUtils.getErrorType(exc);
        applyResult(entityType, anchor, null, errorType);
    }

    /**
     * Merges one page into the stored result. A null item only ends the request. The stored
     * section is looked up by the item's own type, and the page is dropped unless that section
     * still has the anchor the page was requested from, for example after a new query or after
     * another page already moved the anchor; in that case onLoadMoreFinished is not called.
     */
    private void applyResult(EntityType entityType, String anchor, SearchItem searchItem, ErrorType error) {
        if (searchItem == null) {
            if (listener != null) {
                listener.onLoadMoreFinished(entityType);
            }
            return;
        }

        final SearchItem prevItem = findResult(result, searchItem.type);

        if (prevItem == null || !TextUtils.equals(anchor, prevItem.anchor)) {
            DebugLog.warn("Prev result of anchor mismatch");
            return;
        }

        // The new item absorbs the old one and then takes its place at the same index, so section
        // order in the result is kept.
        searchItem.merge(prevItem);
        result.items.set(result.items.indexOf(prevItem), searchItem);
        this.error = error;
        if (listener != null) {
            listener.onResultUpdated(result, error);
            listener.onLoadMoreFinished(entityType);
        }
    }

    /**
     * Fetches the first page, null anchor and 20 items, of live videos, optionally all videos,
     * users and groups in one "search" batch, together with video-owner info and the live-channel
     * subscription state of the found users and groups.
     */
    private void loadQuickSearch(String query) {
        try {
            QuickSearchRequest usersRequest = new QuickSearchRequest(query, 20, EntityType.USER,
                    null, FORWARD, buildFieldsParam(true, false, false, true), null);
            QuickSearchRequest groupsRequest = new QuickSearchRequest(query, 20, EntityType.GROUP,
                    null, FORWARD, buildFieldsParam(false, true, false, true), null);
            // Sent with type VIDEO and the live-app source filter; the parser below reads its
            // section as VIDEO_LIVE.
            QuickSearchRequest videoLiveRequest = new QuickSearchRequest(query, 20, EntityType.VIDEO,
                    null, FORWARD, buildFieldsParam(true, true, true, true),
                    "[{\"type\": \"video\", \"duration\": \"ANY\", \"video_source\":\"LIVE_APP\"}]");
            QuickSearchRequest videoRequest = new QuickSearchRequest(query, 20, EntityType.VIDEO,
                    null, FORWARD, buildFieldsParam(true, true, true, true),
                    "[{\"type\": \"video\", \"duration\": \"ANY\", \"video_source\":\"ANY\"}]");

            SupplierRequest userIdSupplier = new SupplierRequest("search.quick.user_ids");
            RequestParamWriter writeUserIds = new RequestParamWriter(userIdSupplier);
            // Owner ids come from the user search through the supplier, with no group ids, and
            // only LIVE channels are requested, carrying subscription flag and subscriber count.
            ChannelsByOwnerRequest usersChannels = new ChannelsByOwnerRequest(writeUserIds, null, ChannelsByOwnerRequest.ChannelType.LIVE,
                    ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);

            SupplierRequest groupIdSupplier = new SupplierRequest("search.quick.group_ids");
            RequestParamWriter writeGroupIds = new RequestParamWriter(groupIdSupplier);
            ChannelsByOwnerRequest groupsChannels = new ChannelsByOwnerRequest(null, writeGroupIds, ChannelsByOwnerRequest.ChannelType.LIVE,
                    ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);

            SupplierRequest videoOwnerIdSupplierUsers = new SupplierRequest("search.quick.video_owner_user_ids");
            RequestParamWriter requestParamWriterUsers = new RequestParamWriter(videoOwnerIdSupplierUsers);
            UserInfoRequest videoOwnerUsers = new UserInfoRequest(requestParamWriterUsers, false,
                    UserField.UID, UserField.PIC_190x190, UserField.NAME, UserField.LOCATION);

            SupplierRequest videoOwnerIdSupplierGroups = new SupplierRequest("search.quick.video_owner_group_ids");
            RequestParamWriter requestParamWriterGroups = new RequestParamWriter(videoOwnerIdSupplierGroups);
            GroupInfoRequest videoOwnerGroups = new GroupInfoRequest(requestParamWriterGroups,
                    GroupField.UID, GroupField.AVATAR, GroupField.NAME, GroupField.CITY);

            BatchRequests requests = new BatchRequests();
            requests.add(videoLiveRequest);
            if (PMS.from(getContext()).getBooleanValue("search.videos.enabled", false))
                requests.add(videoRequest);
            requests.add(videoOwnerUsers)
                    .add(videoOwnerGroups)
                    .add(usersRequest)
                    .add(usersChannels)
                    .add(groupsRequest)
                    .add(groupsChannels);

            final ApiBatch batch = new ApiBatch(requests, "search");
            ApiClient apiClient = ApiClient.getInstance();
            JsonBody response = apiClient.execute(batch);
            // The types are listed in the same order as the search requests were added to the
            // batch: live videos, all videos only when the flag is on, users, groups.
            SearchResult result = PMS.from(getContext()).getBooleanValue("search.videos.enabled", false) ?
                    SearchResultParser.parse(response.getJsonObject(), EntityType.VIDEO_LIVE, EntityType.VIDEO,
                            EntityType.USER, EntityType.GROUP) :
                    SearchResultParser.parse(response.getJsonObject(), EntityType.VIDEO_LIVE,
                            EntityType.USER, EntityType.GROUP);
            // The result is posted tagged with the query it was issued for, so the UI-thread check
            // can reject it if the query changed meanwhile.
            ThreadUtil.runOnUiThread(() -> publishQueryResult(query, result));
        } catch (final Exception e) {
            DebugLog.error(e);
            ThreadUtil.runOnUiThread(() -> publishQueryError(query, e));
        }
    }

    private void publishQueryResult(String query, SearchResult result) {
        publishQueryResultWithError(query, result, null);
    }

    private void publishQueryError(String query, Exception e) {
        publishQueryResultWithError(query, null, ErrorUtils.getErrorType(e));
    }

    /**
     * Drops anything whose query is no longer current; after reset() the current query is null, so
     * every late response is dropped. An error stores a null result, so a later loadMore finds no
     * section.
     */
    private void publishQueryResultWithError(String query, SearchResult result, ErrorType error) {
        if (!TextUtils.equals(query, this.query)) {
            DebugLog.warn("Query has changed from %s to %s", query, this.query);
            return;
        }
        this.result = result;
        this.error = error;
        if (listener != null) {
            listener.onResultUpdated(result, error);
        }
    }

    /**
     * Joins field lists per entity kind, separated by commas, and always ends with "app.*". For
     * (true, false, false, true) it yields the user fields, a comma, the place fields, a comma,
     * then "app.*"; with all flags false it yields just "app.*".
     */
    private static String buildFieldsParam(boolean users, boolean groups, boolean videos, boolean places) {
        FieldsBuilder fb = new FieldsBuilder();
        StringBuilder sb = new StringBuilder();
        if (users) {
            fb.addFields(UserField.UID, UserField.FIRST_NAME, UserField.LAST_NAME, UserField.NAME, UserField.GENDER, UserField.PIC_190x190);
            sb.append(fb.build());
            // Clearing after each section keeps the fields of one kind out of the next section's
            // build.
            fb.clear();
        }
        if (groups) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            fb.addFields(GroupField.UID, GroupField.NAME, GroupField.AVATAR, GroupField.GROUP_MAIN_PHOTO);
            sb.append(fb.build())
                    .append(",").append("group_photo.pic190x190");
            fb.clear();
        }
        if (videos) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            fb.addFields(VideoField.ID, VideoField.TITLE,
                    VideoField.THUMBNAIL, VideoField.THUMBNAIL_SMALL, VideoField.THUMBNAIL_HIGH, VideoField.THUMBNAIL_HD,
                    VideoField.OWNER_ID, VideoField.GROUP_ID, VideoField.TOTAL_VIEWS,
                    VideoField.DO_NOW_SENT_STUB_PICTURES, VideoField.LIKES_COUNT, VideoField.PLACES_REF,
                    VideoField.STATS, VideoField.STATUS);
            sb.append(fb.build());
            fb.clear();
        }
        if (places) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            fb.addFields(VideoField.PLACE_NAME, VideoField.PLACE_ID, VideoField.PLACE_CITY);
            sb.append(fb.build());
            fb.clear();
        }
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append("app.*");
        return sb.toString();
    }

    /**
     * The stats event is logged on the caller's thread before the request runs, so it is logged
     * even if the request later fails.
     */
    public void subscribeUser(String uid) {
        SubscriptionStats.logSubscribeUser(uid);
        NetworkExecutor.execute(() -> runSubscribeUser(uid));
    }

    private void runSubscribeUser(final String uid) {
        sendSubscribeUser(uid);
    }

    public void unsubscribeUser(String uid) {
        SubscriptionStats.logUnsubscribeUser(uid);
        NetworkExecutor.execute(() -> runUnsubscribeUser(uid));
    }

    private void runUnsubscribeUser(final String uid) {
        sendUnsubscribeUser(uid);
    }

    public void subscribeGroup(String gid) {
        SubscriptionStats.logSubscribeChannel(gid);
        NetworkExecutor.execute(() -> runSubscribeGroup(gid));
    }

    private void runSubscribeGroup(final String gid) {
        sendSubscribeGroup(gid);
    }

    public void unsubscribeGroup(String gid) {
        SubscriptionStats.logUnsubscribeChannel(gid);
        NetworkExecutor.execute(() -> runUnsubscribeGroup(gid));
    }

    private void runUnsubscribeGroup(final String gid) {
        sendUnsubscribeGroup(gid);
    }

    private void sendSubscribeUser(String uid) {
        // Subscribing passes a fallback count of 1 and a delta of +1; the channel map is read from
        // the stored result when the task runs on the worker thread, so a result must be stored by
        // then.
        sendSubscription(new SubscribeByAlbumOwnerRequest(uid, null, ChannelsByOwnerRequest.ChannelType.LIVE), uid, result.userChannels, true, 1, 1);
    }

    private void sendUnsubscribeUser(String uid) {
        // Unsubscribing passes a fallback count of 0 and a delta of -1.
        sendSubscription(new UnsubscribeByAlbumOwnerRequest(uid, null, ChannelsByOwnerRequest.ChannelType.LIVE), uid, result.userChannels, false, 0, -1);
    }

    private void sendSubscribeGroup(String gid) {
        sendSubscription(new SubscribeByAlbumOwnerRequest(null, gid, ChannelsByOwnerRequest.ChannelType.LIVE), gid, result.groupChannels, true, 1, 1);
    }

    private void sendUnsubscribeGroup(String gid) {
        sendSubscription(new UnsubscribeByAlbumOwnerRequest(null, gid, ChannelsByOwnerRequest.ChannelType.LIVE), gid, result.groupChannels, false, 0, -1);
    }

    /**
     * Only an ApiException is caught; on that or a response that is not a success, nothing is
     * posted and no state changes.
     */
    private void sendSubscription(BaseRequest request, final String id, Map<String, Channel2> states, final boolean subscribed, int initialCount, final int countDelta) {
        boolean success = false;

        try {
            ApiClient client = ApiClient.getInstance();
            JsonBody response = client.execute(request);

            success = SuccessUtils.isSuccess(response);

            DebugLog.debug("Response: %s", success);

        } catch (ApiException ae) {
            DebugLog.error(ae);
        }

        if (success) {
            ThreadUtil.runOnUiThread(() -> applySubscription(id, subscribed, initialCount, countDelta, states));
        }
    }

    private void applySubscription(String uid, boolean subscribed, int initialCount, int countDelta, Map states) {
        updateSubscriptionState(uid, subscribed, initialCount, countDelta, states);
    }

    /**
     * Replaces the owner's channel entry in the result's own map with one holding only the
     * subscribed flag and a new count. With an entry of 5 subscribers an unsubscribe gives max(4,
     * 0) = 4, with 0 it gives max(-1, 0) = 0; with no entry the fallback is used, 1 for subscribe
     * and 0 for unsubscribe.
     */
    private void updateSubscriptionState(String uid, boolean subscribed, int initialCount, int countDelta, Map<String, Channel2> states) {
        Channel2 state = states.get(uid);
        int newCount = state != null ? Math.max(state.subscribersCount + countDelta, 0) : initialCount;
        states.put(uid, new Channel2(null, null, null, null, null, 0, 0, subscribed, newCount, null, null, null));
        // The whole result is sent again so the listener can redraw with the changed map.
        if (listener != null) {
            listener.onResultUpdated(result, error);
        }
    }

    /**
     * Returns the first section of the given type, or null when there is no result or no such
     * section.
     */
    static SearchItem findResult(SearchResult result, EntityType type) {
        if (result == null) {
            return null;
        }

        for (SearchItem searchItem : result.items) {
            if (searchItem.type == type) {
                return searchItem;
            }
        }

        return null;
    }

    /**
     * Clearing the query makes every response still in flight get dropped: query results fail the
     * query check and pages find no stored section.
     */
    public void reset() {
        query = null;
        result = null;
        error = null;
    }
}
