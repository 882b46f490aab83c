package ru.ok.streamer.ui.comments.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.profile.photo.PhotoActivity;
import ru.ok.streamer.app.Ui;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;
import static ru.ok.streamer.app.Ui.waitFor;

/** Comments of a video, opened as the player's controls and the feed open them (discussion id and type). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CommentsAppTest {

    @Before
    public void start() throws Exception {
        ApiStubTestBase.startApiStub();
        AppProcess.start();
    }

    private static CommentsActivity open(String video) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("extra_discussion_id", video).putExtra("extra_discussion_type", "MOVIE");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        // loaded: rows, or the empty discussion's stub
        waitFor(() -> row(activity, "") != null || ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0) instanceof SmartEmptyViewAnimated);
        return activity;
    }

    /** The row that shows this text (writer and text, as on screen), or null. */
    private static View row(CommentsActivity activity, String shown) {
        Ui.layout(activity);
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.author_name) != null && line(row).contains(shown)) return row;
        }
        return null;
    }

    private static String line(View row) {
        return ((TextView) row.findViewById(R.id.author_name)).getText() + ": " + ((TextView) row.findViewById(R.id.text)).getText();
    }

    private static void send(CommentsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.btn_send_comment).performClick();
    }

    private static boolean sent(View row) {
        return row != null && row.findViewById(R.id.ic_status).getVisibility() == View.GONE;
    }

    private static void menu(View row, int item) {
        row.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(item));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void listPostReplyAndJumpToTheRepliedComment() throws Exception {
        SignedInApp.start("boris", "boris-pass2");
        CommentsActivity activity = open("4001");
        waitFor(() -> row(activity, "Boris Ivanov: Great view!") != null);
        // its own toolbar, no window title bar over it
        assertNull(activity.getSupportActionBar());
        // Vera's comment carries a photo: a tap on it opens the photo
        row(activity, "Vera Smirnova: Hello from Moscow").findViewById(R.id.attach1).performClick();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ImageView) photo.findViewById(R.id.avatar)).getDrawable() != null);
        RecyclerView list = activity.findViewById(R.id.list);
        int count = list.getAdapter().getItemCount();

        // an empty comment is not sent
        send(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, list.getAdapter().getItemCount());

        send(activity, "Nice walk");
        waitFor(() -> sent(row(activity, "Boris Ivanov: Nice walk")));
        // the text under its writer's name
        View posted = row(activity, "Nice walk");
        assertTrue(posted.findViewById(R.id.text).getTop() >= posted.findViewById(R.id.author_name).getBottom());
        // sent, it can be liked: its like icon shows again (hidden while it was sending)
        assertEquals(View.VISIBLE, posted.findViewById(R.id.ic_like).getVisibility());

        // a reply to Vera names her before the text
        row(activity, "Vera Smirnova: Hello from Moscow").findViewById(R.id.reply).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reply_root).getVisibility());
        assertEquals("Vera Smirnova", ((TextView) activity.findViewById(R.id.reply_name)).getText().toString());
        send(activity, "Hi Vera");
        waitFor(() -> sent(row(activity, "Boris Ivanov: Vera Smirnova Hi Vera")));

        // the stand-in kept both: a new screen loads them, the reply with its replied comment's writer
        CommentsActivity again = open("4001");
        waitFor(() -> row(again, "Boris Ivanov: Nice walk") != null);
        View reply = row(again, "Boris Ivanov: Vera Smirnova Hi Vera");
        assertEquals(View.VISIBLE, reply.findViewById(R.id.avatar_reply).getVisibility());

        // the reply's small avatar jumps to the comment it answers, with a way back
        reply.findViewById(R.id.avatar_reply).performClick();
        waitFor(() -> row(again, "Vera Smirnova: Hello from Moscow") != null
                && row(again, "Vera Smirnova: Hello from Moscow").getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_jump_back_to_reply).getVisibility());
        again.findViewById(R.id.btn_jump_back_to_reply).performClick();
        waitFor(() -> row(again, "Hi Vera") != null && row(again, "Hello from Moscow").getBackground() == null);
    }

    @Test
    public void deleteOwnAndMarkAnotherAsSpam() throws Exception {
        SignedInApp.start("boris", "boris-pass2");
        CommentsActivity activity = open("4001");
        send(activity, "Typo here");
        waitFor(() -> sent(row(activity, "Boris Ivanov: Typo here")));
        menu(row(activity, "Typo here"), R.id.delete);
        waitFor(() -> row(activity, "Typo here") == null);

        CommentsActivity group = open("4003");
        menu(row(group, "Vera Smirnova: Love this tune"), R.id.report);
        waitFor(() -> row(group, "Love this tune") == null);

        // gone at the stand-in: new screens show neither (the app sends both in the background, so a screen opened
        // at once may load before they land)
        goneAtTheStandIn("4001", "Typo here");
        goneAtTheStandIn("4003", "Love this tune");
        assertTrue(row(open("4001"), "Great view!") != null);
    }

    private static void goneAtTheStandIn(String video, String text) throws Exception {
        waitFor(() -> {
            try {
                return row(open(video), text) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aCommentThatFailedIsSentAgain() throws Exception {
        SignedInApp.start("vera", "vera-pass3");
        CommentsActivity activity = open("4001");
        // Anna blocks Vera from her video's discussion while Vera writes
        String anna = ApiStubTestBase.sessionOf("anna", "anna-pass1");
        ApiStubTestBase.api("video.blockLiveChatUser", "session_key", anna, "buid", "1003");
        send(activity, "Let me in");
        waitFor(() -> row(activity, "Let me in") != null && row(activity, "Let me in").hasOnClickListeners());
        assertFalse(sent(row(activity, "Let me in")));

        ApiStubTestBase.api("video.blockLiveChatUser", "session_key", anna, "buid", "1003", "block", "false");
        row(activity, "Let me in").performClick();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sent(row(activity, "Vera Smirnova: Let me in")));
    }
}
