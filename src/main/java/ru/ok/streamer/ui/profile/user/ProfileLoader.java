/*
 * Builds the quick-profile data with one batched request named "profile_mini". The batch holds the
 * user's info, the live channels they own and, only when signed in, a live-chat block check. The
 * response is parsed into ProfileData: the first user, the first channel or a stub, and the block
 * flag. Any exception along the way is logged and null is returned, and UserProfileFragment
 * ignores a null result.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.net.error.ApiCauseException;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.video.parser.responses.SubscribersParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.video.chatblock.CheckLiveChatBlockRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public final class ProfileLoader extends BaseLoader {
    private final String userId;

    protected ProfileLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public Object loadInBackground() {
        return loadProfile();
    }

    public ProfileData loadProfile() {
        final UserInfoRequest userInfoRequest = new UserInfoRequest(new StringParamWriter(userId), false,
                UserField.NAME,
                UserField.PIC_190x190,
                UserField.LOCATION,
                UserField.SHOW_LOCK,
                UserField.INTERNAL_PIC_ALLOW_EMPTY
        );

        // The subscribed flag, subscriber count and total movies fetched here feed the fragment's
        // counters and subscribe button.
        final ChannelsByOwnerRequest channelRequest = new ChannelsByOwnerRequest(userId, ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.ID, ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID, ChannelField.TOTAL_MOVIES
        );
        BatchRequests batchRequests = new BatchRequests();
        batchRequests.add(userInfoRequest);
        batchRequests.add(channelRequest);
        // Without an auth token the block check is left out of the batch, so its response is
        // absent and isLiveChatBlocked reports false.
        if (!AccountUtils.isAuthTokenEmpty(getContext())) {
            batchRequests.add(new CheckLiveChatBlockRequest(this.userId));
        }
        final ApiBatch batch = new ApiBatch(batchRequests, "profile_mini");

        try {
            final ApiClient apiClient = ApiClient.getInstance();
            final JsonBody response = apiClient.executeRequest(batch);
            final JSONObject json = response.getJsonObject();
            final List<User> users = UserListParser.parseUsers(json.optJSONArray("users_getInfo_response"));
            // If no user is parsed the whole result is null, even when the channel part came back.
            if (!users.isEmpty()) {
                final User user = users.get(0);
                // loadChannel throws if video_getChannel_response is missing; the catch below then
                // turns the whole profile into null.
                final GroupList channel = loadChannel(response);
                final boolean blocked = isLiveChatBlocked(json);
                return new ProfileData(user, channel, blocked);
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return null;
    }

    private GroupList loadChannel(JsonBody json) throws JSONException, ApiCauseException {
        final JSONObject subscriptionsByOwners = json.getJsonObject().getJSONObject("video_getChannel_response");
        final List<Channel2> channels = ChannelListParser.parsePage(subscriptionsByOwners).getData();
        // A user with no live channel gets a stub channel for their id, so the fragment still has
        // a channel to read counters from.
        final Channel2 channel = channels.isEmpty() ? SubscribersParser.createChannelStub(userId) : channels.get(0);
        return new GroupList(channel, Collections.emptyList());
    }

    private boolean isLiveChatBlocked(JSONObject json) {
        try {
            // A missing block response or block field is logged and read as not blocked.
            JSONObject blockChatRetJ = json.getJSONObject("video_checkLiveChatBlock_response");
            return blockChatRetJ.getBoolean("block");
        } catch (JSONException e) {
            DebugLog.error(e);
        }
        return false;
    }
}
