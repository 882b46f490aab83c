/*
 * Loads friends from a FriendsGetRequest, each paired with a live channel, for the privacy screen.
 * It fetches the friend id list first. It then requests channel and user details for those ids in
 * batches, joins the two results by friend id, and sorts the groups by user name. On success the
 * groups are appended to the inherited cached data and returned as a single page with no further
 * pages. An ApiException is turned into an error result instead.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.json.JsonBody;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.video.parser.responses.SubscribersParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.json2.DebugLog;
import ru.ok.api.social.request.FriendsGetRequest;
import ru.ok.streamer.app.pms.PMS;

public class FriendsLiveLoader extends CachedLoader<ListResult<StreamerGroup>> {

    private final String userId;
    /**
     * Largest number of ids sent in one channel or user request, read from the PMS setting
     * "friends.chunk.size" with 199 as the default.
     */
    private final int chunkSize = PMS.getInt("friends.chunk.size", 199);

    @Override
    protected ListResult<StreamerGroup> load() {
        return loadLiveFriends();
    }

    protected FriendsLiveLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    protected ListResult<StreamerGroup> loadLiveFriends() {
        FriendsGetRequest request = new FriendsGetRequest();
        ApiClient client = ApiClient.getInstance();
        try {
            // A response that is not a JSON array yields an empty id list rather than an
            // exception, so the loader then reports success with no friends.
            List<String> friendIds = parseIds(client.send(request));
            List<StreamerGroup> liveFriends = buildFriends(friendIds);
            // Results go into the inherited cached data, created here on first use; a later load
            // adds to whatever list it already holds.
            if (data == null || data.getValue() == null) {
                data = new ListResult<>(new ArrayList<StreamerGroup>());
            }
            data.getValue().addAll(liveFriends);
            // Everything is fetched in one pass, so no further page is reported.
            setHasMore(false);

        } catch (ApiException exception) {
            DebugLog.error(exception);
            ErrorType errorType = ErrorUtils.getErrorType(exception);
            // A server error type is looked up only when the error is SERVER_RETURN_ERROR and
            // arrived as an ErrorResponseException; every other error carries null here.
            ServerErrorType serverError = errorType == ErrorType.SERVER_RETURN_ERROR
                    && exception instanceof ErrorResponseException
                    ? ErrorUtils.getServerErrorType((ErrorResponseException) exception) : null;
            return new ListResult<>(errorType, serverError);
        }

        // The success result is built from the cached list, so it holds groups from any earlier
        // loads as well as this one.
        return new ListResult<>(data != null ? data.getValue() : new ArrayList<StreamerGroup>());
    }

    // Requests the channels in chunks of chunkSize ids
    private List<Channel2> fetchLiveInfos(List<String> ids) throws ApiException, JSONException {
        List<Channel2> output = new ArrayList<>();
        ApiClient client = ApiClient.getInstance();
        // Example: 450 ids with a chunk size of 199 give offsets 0, 199 and 398, so three requests
        // with 199, 199 and 52 ids; an empty list sends no request.
        for (int offset = 0; offset < ids.size(); offset += chunkSize) {
            List<String> idsChunk = ids.subList(offset, Math.min(offset + chunkSize, ids.size()));
            String moduleIds = TextUtils.join(",", idsChunk);
            // Only live channels are requested, each including its owner id so it can be matched
            // to a friend.
            ChannelsByOwnerRequest request = new ChannelsByOwnerRequest(moduleIds,
                    ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);

            output.addAll(ChannelListParser
                    .parsePage(client.send(request).getJsonObject()).getData());
        }
        return output;
    }

    // Requests the users in chunks of chunkSize ids
    private List<User> fetchUserInfos(List<String> ids) throws ApiException, JSONException {
        List<User> output = new ArrayList<>();
        ApiClient client = ApiClient.getInstance();
        for (int offset = 0; offset < ids.size(); offset += chunkSize) {
            List<String> idsChunk = ids.subList(offset, Math.min(offset + chunkSize, ids.size()));
            String moduleIds = TextUtils.join(",", idsChunk);
            // The name and uid asked for here are needed later: the uid for indexing and the name
            // for sorting in buildFriends.
            UserInfoRequest request = new UserInfoRequest(new StringParamWriter(moduleIds), true, UserField.NAME, UserField.UID, UserField.PIC_190x190);
            List<User> users = UserListParser.parseUsers(client.send(request).getJsonArray());
            output.addAll(users);
        }
        return output;
    }

    // The friend who owns the channel: buildFriends looks channels up by friend id
    private static String getLiveId(Channel2 live) {
        return live.ownerId;
    }

    private List<StreamerGroup> buildFriends(List<String> friendIds) throws ApiException {
        Map<String, Channel2> liveById;
        Map<String, User> userById;
        try {
            // Both lookups cover the full friend id list. A JSON failure in either one turns the
            // whole result into an empty list, while an ApiException propagates to
            // loadLiveFriends.
            liveById = indexBy(fetchLiveInfos(friendIds), FriendsLiveLoader::getLiveId);
            userById = indexBy(fetchUserInfos(friendIds), FriendsLiveLoader::getUserId);
        } catch (JSONException e) {
            DebugLog.error(e);
            return Collections.emptyList();
        }
        List<StreamerGroup> friends = new ArrayList<>();
        // Walking friendIds keeps friend-list membership: a friend with no returned user record is
        // skipped, and a friend without a live channel still appears with a stub channel made from
        // their id.
        for (String key : friendIds) {
            User user = userById.get(key);
            if (user == null) {
                continue;
            }
            Channel2 live = liveById.get(key);
            if (live == null) {
                // No channel found for this friend: use a stub channel
                Channel2 channelStub = SubscribersParser.createChannelStub(key);
                StreamerGroup group = new StreamerGroup(user, channelStub);
                friends.add(group);
            } else {
                StreamerGroup group = new StreamerGroup(user, live);
                friends.add(group);
            }
        }
        // String.compareTo orders by character code, so the sort is case-sensitive; for example
        // "Zoe" sorts before "anna".
        Collections.sort(friends, (group1, group2) ->
                group1.getUser().getName().compareTo(group2.getUser().getName()));
        return friends;
    }

    private static String getUserId(User user) {
        return user.uid;
    }

    /**
     * Builds a lookup map keyed by mapper; when two values share a key, the later one in the list
     * replaces the earlier one.
     */
    private <K, V> Map<K, V> indexBy(List<V> list, ValueMapper<K, V> mapper) {
        Map<K, V> liveMap = new HashMap<>();
        for (V live : list) {
            K key = mapper.apply(live);
            liveMap.put(key, live);
        }
        return liveMap;
    }

    /**
     * Turns each element of the response's JSON array into a string id; any JSON error discards
     * the ids read so far and returns an empty immutable list.
     */
    private List<String> parseIds(JsonBody response) {
        try {
            List<String> result = new ArrayList<>();
            JSONArray ids = response.getJsonArray();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                result.add(id);
            }
            return result;

        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Key extractor for indexBy, supplied as the method references getLiveId and getUserId.
     */
    public interface ValueMapper<K, V> {
        K apply(V value);
    }
}
