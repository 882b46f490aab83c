package ru.ok.streamer.chat;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.model.Badge;
import ru.ok.streamer.model.Gift;

/**
 * Another user's device in a live video's chat: the app's own chat client, given the chat server and login string
 * that video.get gives that user, as ChatSubscriptions starts it.
 */
public final class ChatPeer implements PlayerDataManager.PlayerCallback {
    public final PlayerDataManager chat;
    /** The texts it was shown, as "First Last: text". */
    public final List<String> texts = new ArrayList<>();
    public int likes;
    public final List<Donate> donates = new ArrayList<>();
    /** The last donation status (goal, top donors) it was given. */
    public DonateStatus donateStatus;

    public ChatPeer(String login, String password, String video, PlayerDataManager.Role role) throws Exception {
        JSONObject session = ApiStubTestBase.api("auth.login", "user_name", login, "password", password);
        JSONObject v = ApiStubTestBase.api("video.get", "session_key", session.getString("session_key"), "vids", video)
                .getJSONArray("videos").getJSONObject(0);
        JSONObject live = v.getJSONObject("live_stream");
        chat = new PlayerDataManager(true, 20, 3, false, "1088", 1234449920L, NetworkExecutor.executor,
                MainApplication.getApplication(RuntimeEnvironment.getApplication()).getOkHttpClient(), 32, role);
        chat.addCallback(this);
        chat.setCurrentUserId(session.getString("uid"));
        chat.start(new Gift(video, v.getString("owner_id"), new Badge(live.getString("chat_server"), live.getString("login_string"), 0, false), 0, null));
    }

    @Override
    public void onMessage(Message2 message) {
        if (message instanceof TextMessage) texts.add(((TextMessage) message).user.getFullName() + ": " + ((TextMessage) message).text);
    }

    @Override
    public void onDonate(Donate donate, boolean replay) {
        donates.add(donate);
    }

    @Override
    public void onDonateStatus(DonateStatus status) {
        donateStatus = status;
    }

    @Override
    public void onLike(int count) {
        likes += count;
    }
}
