/*
 * Loads one user's profile in a single batched API call: a user info request, a groups request
 * and, only when the account has an auth token, a live chat block check. The combined JSON
 * response is then read by response key. parseUser builds the User with a groups count,
 * isLiveChatBlocked reads the block flag, and ChannelInfoParser reads channel info from the same
 * body. A ProfileData is returned only when a user could be parsed, and that user is cached in
 * UserCache first. Any other outcome, including exceptions, gives null.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.groups.GroupLoader;
import ok.android.client.ApiClient;
import app.net.batch.BatchRequest;
import app.net.batch.VersionedApiMethod;
import app.net.param.StringParam;
import ru.ok.json.JsonBody;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import app.video.request.chat.CheckLiveChatBlockRequest;
import ru.ok.streamer.account.AccountUtils;
import sdk.live.app.util.UserCache;
import app.channel.parse.ChannelInfoParser;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;

public final class UserWithGroupsLoader extends CachedLoader<ProfileData> {

    /**
     * Id of the profile being loaded, used for every request in the batch and in the failure log
     * message.
     */
    private final String userId;

    public UserWithGroupsLoader(final Context context, final String userId) {
        super(context);
        this.userId = userId;
    }

    /**
     * Gives false when the block response or its flag is missing, which is always the case without
     * an auth token because no check is then added to the batch.
     */
    private boolean isLiveChatBlocked(JSONObject resObj) {
        try {
            return resObj.getJSONObject("video_checkLiveChatBlock_response").getBoolean("block");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Uses only the first parsed user, or null if the list is empty. When the groups response
     * holds a userGroups array, the user is rebuilt with that array's length as the groups count,
     * so three entries give 3. Otherwise the user is returned with its parsed groups count
     * unchanged.
     */
    private User parseUser(JSONObject response) {
        List<User> users = UserListParser.parseUsers(response.optJSONArray("users_getInfo_response"));
        if (users.isEmpty()) return null;

        User user = users.get(0);

        int groupsCount = 0;
        try {
            groupsCount = response.getJSONObject("group_getUserGroupsInfo_response").getJSONArray("userGroups").length();
        } catch (JSONException e) {
            return user;
        }
        return new User(user.id, user.gender, user.pic190x190, user.location, user.age, user.lockedProfile, groupsCount, user.name, user.online, user.friendsCount);
    }

    @Override
    public ProfileData load() {
        UserInfoRequest userRequest =
                new UserInfoRequest(new StringParam(userId), false,
                        UserField.NAME,
                        UserField.PIC_190x190,
                        UserField.LOCATION,
                        UserField.INTERNAL_PIC_ALLOW_EMPTY,
                        UserField.URL_PROFILE,
                        UserField.AGE
                );
        BatchRequest batchRequest = new BatchRequest();
        batchRequest.addRequest(userRequest);

        // The token state decides both the groups request's last argument and whether the block
        // check is sent at all.
        final boolean noAuth = AccountUtils.hasNoAuthToken(getContext());
        GroupLoader.addGroupRequest(batchRequest, userId, !noAuth);
        if (!noAuth) {
            CheckLiveChatBlockRequest blockRequest = new CheckLiveChatBlockRequest(userId);
            batchRequest.addRequest(blockRequest);
        }

        VersionedApiMethod method = new VersionedApiMethod(batchRequest, "profile_user");
        try {
            final ApiClient sm = ApiClient.getInstance();
            JsonBody response = sm.send(method);
            JSONObject resObj = response.getObject();

            User user = parseUser(resObj);
            boolean blocked = isLiveChatBlocked(resObj);
            // A missing user makes the whole result null, even when the block flag or channel info
            // was parsed.
            if (user != null) {
                UserCache.saveUser(getContext(), user);
                Channel2 channelInfo = ChannelInfoParser.parse(response);
                return new ProfileData(user, channelInfo, blocked);
            }
        } catch (Exception e) {
            // Catches failures from sending, parsing and caching alike, then falls through to
            // return null.
            Log.e("UserWithGroupsLoader", "Failed to load profile for user " + userId, e);
        }
        return null;
    }
}
