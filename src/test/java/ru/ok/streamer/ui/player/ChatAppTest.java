package ru.ok.streamer.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.app.Ui.find;
import static ru.ok.streamer.app.Ui.layout;
import static ru.ok.streamer.app.Ui.waitFor;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.chat.ChatPeer;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.UserInfo;

/** The live chat in the player: Boris watches Anna's live video (opened from the Top tab) while others chat from their devices. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChatAppTest {

    private final LivePlayer live = new LivePlayer();

    @Before
    public void start() throws Exception {
        ApiStubTestBase.startApiStub();
        AppProcess.start();
    }

    @After
    public void close() {
        live.close();
    }

    /** How many chat rows show this text, the newest in sight. */
    private static int shown(PlayerActivity player, String text) {
        RecyclerView list = player.findViewById(R.id.list);
        list.scrollToPosition(0);
        layout(player);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) n++;
        return n;
    }

    @Test
    public void textsAndLikesGoBetweenViewers() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer vera = live.peer("vera", "vera-pass3", PlayerDataManager.Role.Viewer);

        // Vera's joining shows for a while, then goes
        waitFor(() -> shown(player, "Vera Smirnova") == 1);
        waitFor(() -> shown(player, "Vera Smirnova") == 0);

        // the keyboard's send action
        LivePlayer.input(player).setText("Hi from Boris");
        LivePlayer.input(player).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> vera.texts.contains("Boris Ivanov: Hi from Boris") && shown(player, "Hi from Boris") == 1);
        assertEquals("", LivePlayer.input(player).getText().toString());

        // a blank message is not sent by the send button either
        LivePlayer.input(player).setText("   ");
        player.findViewById(R.id.send).performClick();
        vera.chat.sendText("Hello Boris", 0);
        waitFor(() -> shown(player, "Hello Boris") == 1);
        assertEquals("   ", LivePlayer.input(player).getText().toString());

        player.findViewById(R.id.like).performClick();
        waitFor(() -> vera.likes == 1);
    }

    /** A tap on another viewer's message opens its sheet: reply to her, or her profile card; a tap on one's own opens none. */
    @Test
    public void aMessageSheetRepliesOrOpensTheWritersProfile() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer vera = live.peer("vera", "vera-pass3", PlayerDataManager.Role.Viewer);
        LivePlayer.input(player).setText("Good evening");
        player.findViewById(R.id.send).performClick();
        vera.chat.sendText("Where is this?", 0);
        waitFor(() -> shown(player, "Good evening") == 1 && shown(player, "Where is this?") == 1);

        tap(player, "Good evening");
        assertNull(find(layout(player), "View profile"));
        tap(player, "Where is this?");
        // a viewer may not block or delete
        assertNull(find(layout(player), "Block user"));
        ((View) find(layout(player), "Reply").getParent()).performClick();
        assertEquals("Vera, ", LivePlayer.input(player).getText().toString());

        tap(player, "Where is this?");
        ((View) find(layout(player), "View profile").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment card = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("profile");
        assertNotNull(card);
        waitFor(() -> find(layout(card.getDialog().getWindow().getDecorView()), "Vera Smirnova") != null);
    }

    /** A tap on the bubble of the chat row that shows this text. */
    private static void tap(PlayerActivity player, String text) {
        shown(player, text);
        ((View) find(player.findViewById(R.id.list), text).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewersListShowsWhoIsOnline() throws Exception {
        PlayerActivity player = live.open();
        live.peer("vera", "vera-pass3", PlayerDataManager.Role.Viewer);
        waitFor(() -> "2".equals(((TextView) player.findViewById(R.id.views_count)).getText().toString()));
        // the strip shows both viewers' avatars, side by side
        RecyclerView strip = player.findViewById(R.id.viewers);
        waitFor(() -> strip.getAdapter().getItemCount() == 2);
        layout(player);
        assertEquals(2, strip.getChildCount());
        assertTrue(strip.isShown() && strip.getChildAt(0).getRight() <= strip.getChildAt(1).getLeft() && strip.getChildAt(1).getRight() <= strip.getWidth());

        player.findViewById(R.id.views_counter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment viewers = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("users");
        assertNotNull(viewers);
        waitFor(() -> find(layout(viewers.getDialog().getWindow().getDecorView()), "Vera Smirnova") != null);
        // the last row, the guests', tells how many watch in all
        TextView guests = find(viewers.getDialog().getWindow().getDecorView(), "Guests");
        assertEquals("2 viewers", ((TextView) ((View) guests.getParent()).findViewById(R.id.subscribers)).getText().toString());
        // each one's subscribers, and Boris's subscription to Vera: his tap ends it, a second renews it, as the stand-in keeps
        View dialog = viewers.getDialog().getWindow().getDecorView();
        assertEquals("0 subscribers", subscribers(dialog, "Boris Ivanov"));
        assertEquals("1 subscriber", subscribers(dialog, "Vera Smirnova"));
        assertEquals(R.drawable.ic_subscribe_done, shadowOf(((ImageView) row(dialog, "Vera Smirnova").findViewById(R.id.subscribe)).getDrawable()).getCreatedFromResId());
        row(dialog, "Vera Smirnova").findViewById(R.id.subscribe).performClick();
        waitFor(() -> "0 subscribers".equals(subscribers(dialog, "Vera Smirnova")) && verasSubscribers() == 0);
        row(dialog, "Vera Smirnova").findViewById(R.id.subscribe).performClick();
        waitFor(() -> "1 subscriber".equals(subscribers(dialog, "Vera Smirnova")) && verasSubscribers() == 1);
    }

    /** The viewers dialog's row of this viewer. */
    private static View row(View dialog, String name) {
        return (View) find(layout(dialog), name).getParent().getParent();
    }

    private static String subscribers(View dialog, String name) {
        return ((TextView) row(dialog, name).findViewById(R.id.subscribers)).getText().toString();
    }

    /** How many subscribe to Vera's channel, as the stand-in keeps them. */
    private static int verasSubscribers() {
        try {
            return ApiStubTestBase.api("video.getChannelsByOwner", "uids", "1003").getJSONArray("channels").getJSONObject(0).getInt("subscriber_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStreamerBlocksAViewerWhoThenCannotWrite() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer anna = live.peer("anna", "anna-pass1", PlayerDataManager.Role.Streamer);
        waitFor(() -> anna.chat.isModerationEnabled());
        UserInfo boris = new UserInfo("1002", "Boris", "Ivanov", "", 0);
        anna.chat.blockUser(boris, false, false, null);
        waitFor(() -> !LivePlayer.input(player).isEnabled() && "You cannot write in this chat".equals(String.valueOf(LivePlayer.input(player).getHint())));

        anna.chat.unblockUser(boris, false, null);
        waitFor(() -> LivePlayer.input(player).isEnabled());
    }

    @Test
    public void afterTheChatServerDropsTheConnectionTheChatGoesOn() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer vera = live.peer("vera", "vera-pass3", PlayerDataManager.Role.Viewer);
        vera.chat.sendText("Before the drop", 0);
        waitFor(() -> shown(player, "Before the drop") == 1);

        ApiStubTestBase.dropChatConnections();
        // both clients log in again after their retry delay; the login's history adds no copies
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> vera.chat.getViewersCount() == 2);
        vera.chat.sendText("After the drop", 0);
        waitFor(() -> shown(player, "After the drop") == 1);
        assertEquals(1, shown(player, "Before the drop"));
    }
}
