/*
 * Loads friends as UserItem entries that pair each friend's profile with a live channel or a
 * placeholder channel. fetchData sends one friends request, and parseIds turns its array into id
 * strings. loadFriends then fetches channels and profiles for those ids in chunkSize batches
 * through fetchLiveInfo and fetchUsers, joins them by id with indexBy, and sorts them by name. New
 * entries are appended to the inherited data list, and an ApiException becomes an error ListResult
 * instead of propagating.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.content.Context;
import android.text.TextUtils;

import ok.android.client.ApiClient;
import ui.common.error.ErrorCategory;
import ui.common.error.ErrorMessages;
import ui.common.error.ErrorReason;
import app.loader.base.QueryLoader;
import ok.android.api.a.movies.ListResult;
import ru.ok.net.error.ApiException;
import q.a.b.error.CauseException;
import ru.ok.net.error.HttpException;
import ru.ok.net.error.NetworkException;
import q.a.b.error.ServerException;
import q.a.b.error.WrappedException;
import ru.ok.api.request.builder.RequestException;
import app.net.param.StringParam;
import q.a.b.response.ServerResponse;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import app.channel.ChannelListPageParser;
import app.video.SubscribersParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.api.social.request.FriendsGetRequest;
import sdk.core.model.user.UserInfo;
import sdk.core.model.video.owners.ChannelInfo;
import sdk.core.model.video.owners.UserItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ok.streamer.app.pms.PMS;

public class FriendsLoader extends QueryLoader<ListResult<UserItem>> {

    private final String userId;

    /**
     * Upper bound on the number of ids sent in each batch request by fetchLiveInfo and fetchUsers;
     * it is read from PMS with 199 as the default.
     */
    private final int chunkSize = PMS.getInt("friends.chunk.size", 199);

    protected FriendsLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }


    @Override
    protected ListResult<UserItem> fetchData() {

        FriendsGetRequest friendsGetRequest = new FriendsGetRequest();
        ApiClient apiSessionManager = ApiClient.getInstance();

        try {

            // Ids are parsed first. A malformed friends array yields no ids, so loadFriends makes
            // no requests and returns an empty list.
            List<String> objects = parseIds(apiSessionManager.send(friendsGetRequest));
            List<UserItem> videoOwners = loadFriends(objects);

            // data is the list kept by QueryLoader. It is created on first use and the new friends
            // are appended to it, so the result wraps whatever data already held plus the new
            // entries.
            if (data == null || data.getValue() == null) {
                data = new ListResult<>(new ArrayList<UserItem>());
            }
            data.getValue().addAll(videoOwners);

            setQueryPresent(false);

            return new ListResult<>(data != null ? data.getValue() : new ArrayList<UserItem>());
        } catch (ApiException e) {
            ErrorCategory errorCategory = ErrorMessages.getErrorCategory(e);
            // A specific ErrorReason is derived only when the category is SERVER_RETURN_ERROR and
            // the exception is a ServerException. Every other failure carries a null reason.
            ErrorReason errorReason = errorCategory == ErrorCategory.SERVER_RETURN_ERROR && e instanceof ServerException ?
                    ErrorMessages.mapServerError((ServerException) e) :
                    null;
            return new ListResult<>(errorCategory, errorReason);
        }

    }


    /**
     * Both lookups run over the full id list before any joining, so a single failed batch ends the
     * whole load. A JSONException from either lookup gives an empty list, while the network and
     * server exceptions pass up to fetchData.
     */
    private List<UserItem> loadFriends(List<String> uids)
            throws NetworkException, HttpException, CauseException, ServerException, WrappedException, RequestException {

        List<UserItem> ownerVideos = new ArrayList<>();

        try {
            // Channels are keyed by ownerId and users by uid so each friend id can be matched
            // directly. If two items share a key, indexBy keeps the later one.
            Map<String, ChannelInfo> liveInfo = indexBy(fetchLiveInfo(uids), new KeyExtractor<String, ChannelInfo>() {
                @Override
                public String keyOf(ChannelInfo item) {
                    return item.ownerId;
                }
            });
            Map<String, UserInfo> userInfo = indexBy(fetchUsers(uids), new KeyExtractor<String, UserInfo>() {
                @Override
                public String keyOf(UserInfo item) {
                    return item.uid;
                }
            });

            // Walking uids rather than the maps gives one entry per id occurrence in the friends
            // response and drops any id for which no profile came back.
            for (String uid : uids) {
                UserInfo user = userInfo.get(uid);
                if (user == null) {
                    continue;
                }
                ChannelInfo info = liveInfo.get(uid);
                if (info == null) {
                    // friends without a live channel get a placeholder channel
                    info = SubscribersParser.createChannelPlaceholder(uid);
                    ownerVideos.add(new UserItem(user, info));
                } else {
                    ownerVideos.add(new UserItem(user, info));
                }
            }
        } catch (JSONException e) {
            return Collections.emptyList();
        }

        // Entries are sorted by name with String.compareTo, which is case-sensitive, so "Zoe"
        // sorts before "anna". The order of the friends response is not kept.
        Collections.sort(ownerVideos, new Comparator<UserItem>() {
            @Override
            public int compare(UserItem lhs, UserItem rhs) {
                return lhs.getUser().getName().compareTo(rhs.getUser().getName());
            }
        });

        return ownerVideos;
    }

    /**
     * Ids are sent in slices. With 450 ids and chunkSize 199 the slices are [0,199), [199,398) and
     * [398,450), which makes three requests of comma-joined ids. OWNER_ID is requested because
     * loadFriends keys channels by it.
     */
    private List<ChannelInfo> fetchLiveInfo(List<String> ownersIds)
            throws JSONException, NetworkException, HttpException, CauseException, ServerException, WrappedException, RequestException {
        List<ChannelInfo> result = new ArrayList<>();

        ApiClient apiSessionManager = ApiClient.getInstance();
        for (int i = 0; i < ownersIds.size(); i += chunkSize) {
            List<String> sub = ownersIds.subList(i, Math.min(chunkSize + i, ownersIds.size()));
            ChannelsByOwnerRequest channelsRequest = new ChannelsByOwnerRequest(
                    TextUtils.join(",", sub),
                    ChannelsByOwnerRequest.ChannelOwnerType.LIVE,
                    ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);

            result.addAll(ChannelListPageParser.parseChannelPage(
                    apiSessionManager.send(channelsRequest).getObject()).getChannels());
        }

        return result;

    }

    /**
     * Uses the same batching as fetchLiveInfo and asks for name, uid and a 190x190 picture. uid is
     * needed by indexBy and name by the sort in loadFriends.
     */
    private List<UserInfo> fetchUsers(List<String> ownersIds)
            throws JSONException, NetworkException, HttpException, ServerException, WrappedException, RequestException {
        List<UserInfo> result = new ArrayList<>();

        ApiClient apiSessionManager = ApiClient.getInstance();
        for (int i = 0; i < ownersIds.size(); i += chunkSize) {
            List<String> sub = ownersIds.subList(i, Math.min(chunkSize + i, ownersIds.size()));
            UserInfoRequest usersRequest = new UserInfoRequest(
                    new StringParam(TextUtils.join(",", sub)),
                    true, UserField.NAME, UserField.UID, UserField.PIC_190x190);

            result.addAll(UserListParser.parseUsers(
                    apiSessionManager.send(usersRequest).getArray()));
        }

        return result;
    }


    /**
     * Reads each element of the response array as a string id. On any JSONException the ids
     * gathered so far are discarded and an empty list is returned.
     */
    private List<String> parseIds(ServerResponse serverResponse) {

        List<String> ids;
        try {
            ids = new ArrayList<>();
            JSONArray friends = serverResponse.getArray();
            for (int i = 0; i < friends.length(); i++) {
                ids.add(friends.getString(i));
            }
        } catch (JSONException e) {
            ids = Collections.emptyList();
        }

        return ids;
    }

    /**
     * Builds a HashMap from key to item in list order. A later item with the same key overwrites
     * an earlier one, and an empty list gives an empty map.
     */
    private <A, B> Map<A, B> indexBy(List<B> items, KeyExtractor<A, B> extractor) {
        Map<A, B> result = new HashMap<>();
        for (B item : items) {
            result.put(extractor.keyOf(item), item);
        }
        return result;
    }

    /**
     * Supplies the map key for indexBy; loadFriends implements it inline, returning ownerId for
     * ChannelInfo and uid for UserInfo.
     */
    public interface KeyExtractor<A, B> {
        A keyOf(B item);
    }
}
