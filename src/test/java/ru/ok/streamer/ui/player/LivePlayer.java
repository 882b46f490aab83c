package ru.ok.streamer.ui.player;

import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.app.Ui.find;
import static ru.ok.streamer.app.Ui.layout;
import static ru.ok.streamer.app.Ui.waitFor;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.ok.live.R;
import ru.ok.streamer.chat.ChatPeer;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/**
 * Boris watches Anna's live video (4001), opened from the Top tab, while others are in its chat from their devices.
 * close() ends what was opened, as the user leaves the player and the others their chat.
 */
public final class LivePlayer {
    private final List<Runnable> opened = new ArrayList<>();

    /** The player, once its chat has logged in. */
    public PlayerActivity open() throws Exception {
        return watchScreen(SignedInApp.start("boris", "boris-pass2")).get();
    }

    /** Boris, signed in, opens the video again from the Top tab. */
    public PlayerActivity watch() throws Exception {
        return watchScreen().get();
    }

    public ActivityController<PlayerActivity> watchScreen() throws Exception {
        return watchScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private ActivityController<PlayerActivity> watchScreen(MainActivity main) throws Exception {
        waitFor(() -> find(layout(main), "Morning walk on Red Square") != null);
        ((View) find(main.getWindow().getDecorView(), "Morning walk on Red Square").getParent()).performClick();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        opened.add(() -> screen.pause().stop().destroy());
        PlayerActivity player = screen.get();
        waitFor(() -> input(player) != null && "Write a message".equals(String.valueOf(input(player).getHint())));
        return screen;
    }

    public static EditText input(PlayerActivity player) {
        return player.findViewById(R.id.comment);
    }

    public ChatPeer peer(String login, String password, PlayerDataManager.Role role) throws Exception {
        ChatPeer peer = new ChatPeer(login, password, "4001", role);
        opened.add(peer.chat::destroy);
        return peer;
    }

    public void close() {
        opened.forEach(Runnable::run);
        opened.clear();
    }
}
