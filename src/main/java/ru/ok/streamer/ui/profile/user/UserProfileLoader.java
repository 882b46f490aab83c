/*
 * Loads everything a user profile screen needs in one batched API call and returns it as a
 * ProfileData, or null. loadProfile builds the batch from the user info request and GroupLoader's
 * group request, adding a chat-block check only when the account has an auth token. It executes
 * the batch synchronously and splits the combined JSON between parseUserInfo, isLiveChatBlocked
 * and VideoChannelParser. A user that is found is also saved to ResourceCache before returning.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.api.a.groups.GroupLoader;
import ok.android.client.ApiClient;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.video.chatblock.CheckLiveChatBlockRequest;
import ru.ok.video.channel.VideoChannelParser;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.utils.ResourceCache;

public final class UserProfileLoader extends BaseLoader {

    private final String userId;

    /**
     * Delegates to loadProfile, whose result, possibly null, becomes the loader result.
     */
    @Override
    public Object loadInBackground() {
        return loadProfile();
    }

    public UserProfileLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    public ProfileData loadProfile() {
        UserInfoRequest userRequest = new UserInfoRequest(new StringParamWriter(userId), false,
                UserField.NAME,
                UserField.PIC_190x190,
                UserField.LOCATION,

                UserField.INTERNAL_PIC_ALLOW_EMPTY,
                UserField.URL_PROFILE,
                UserField.AGE
        );
        BatchRequests batchRequests = new BatchRequests();
        batchRequests.add(userRequest);
        // An empty auth token marks an anonymous session; both the third GroupLoader argument and
        // the chat-block request depend on it.
        boolean isAnonym = AccountUtils.isAuthTokenEmpty(getContext());
        GroupLoader.addGroupRequest(batchRequests, userId, !isAnonym);
        if (!isAnonym) {
            batchRequests.add(new CheckLiveChatBlockRequest(userId));
        }

        // Each part of the batch answer is stored under its own method key, such as
        // "users_getInfo_response", and the parsers below read those keys.
        final ApiBatch batch = new ApiBatch(batchRequests, "profile_user");

        try {
            JsonBody response = ApiClient.getInstance().execute(batch);
            JSONObject json = response.getJsonObject();
            final User user = parseUserInfo(json);
            // Anonymous sessions send no chat-block request, so the key is missing and this part
            // falls back to false.
            final boolean isChatBlock = isLiveChatBlocked(json);
            // Without a user there is no profile, and the method returns null even when the other
            // parts parsed.
            if (user != null) {
                ResourceCache.save(getContext(), user);
                GroupList list = VideoChannelParser.parseChannel(response);
                return new ProfileData(user, list, isChatBlock);
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }
        // Reached when the user list is empty or when any step threw.
        return null;
    }

    private boolean isLiveChatBlocked(JSONObject json) {
        try {
            return json
                    .getJSONObject("video_checkLiveChatBlock_response")
                    .getBoolean("block");
        } catch (JSONException e) {
            DebugLog.error(e);
        }
        return false;
    }

    private User parseUserInfo(JSONObject json) {
        // Only the first parsed user is used, because the batch asks for a single id.
        List<User> users = UserListParser.parseUsers(json.optJSONArray("users_getInfo_response"));
        if (users.isEmpty()) {
            return null;
        }
        User src = users.get(0);
        int groupsCount;
        try {
            JSONObject jsonObject = json.getJSONObject("group_getUserGroupsInfo_response");
            JSONArray array = jsonObject.getJSONArray("userGroups");
            groupsCount = array.length();
        } catch (JSONException e) {
            DebugLog.error(e);
            return src;
        }
        // The User is rebuilt instead of changed, copying every field except the group count; for
        // example, three entries in userGroups give groupsCount 3.
        return new User(src.uid, src.name, src.firstName, src.lastName, src.age,
                src.photos, groupsCount, src.location, src.profileUrl, src.gender);
    }

}
