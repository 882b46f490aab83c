package ru.ok.streamer.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.comments.comments.CommentsActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** Notifications: the tab's badge counts the unread events; the tab lists them, follows back, opens a comment. */
@RunWith(AppTestRunner.class)
public class NotificationsAppTest {

    /** The row of the given actor that holds the given view (a reloading list may hold rows of other kinds). */
    private static View row(RecyclerView events, String actor, int view) {
        for (int i = 0; i < events.getChildCount(); i++) {
            View row = events.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            if (name != null && actor.contentEquals(name.getText()) && row.findViewById(view) != null) return row;
        }
        return null;
    }

    @Test
    public void badgeListFollowBackAndOpenAComment() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        TextView badge = main.findViewById(R.id.feedback_badge);
        // the counters are fetched on their period
        SignedInApp.waitFor("the badge", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return badge.getVisibility() == View.VISIBLE;
        });
        // her three unread events (and any that tests before this one made)
        assertTrue(badge.getText().toString(), Integer.parseInt(badge.getText().toString()) >= 3);

        main.findViewById(R.id.tab_feedback).performClick();
        SignedInApp.idle();
        FeedbackFragment tab = (FeedbackFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        RecyclerView events = tab.getView().findViewById(R.id.list);
        // (her events include one of a type the app does not know, GIFT: the list skips it and shows the rest)
        SignedInApp.waitFor("the events", () -> events.getChildCount() >= 3);
        assertTrue(SignedInApp.texts(events, R.id.name).containsAll(List.of("Boris Ivanov", "Vera Smirnova")));
        View comment = row(events, "Vera Smirnova", R.id.thumbnail);
        assertTrue(((TextView) comment.findViewById(R.id.event)).getText().toString().endsWith("Hello from Moscow"));
        // seen: the badge is cleared
        assertEquals(View.GONE, badge.getVisibility());

        // she follows Boris back from his subscription; the list, reloaded from the stand-in, shows it kept
        View follow = row(events, "Boris Ivanov", R.id.subscribe).findViewById(R.id.subscribe);
        assertFalse(follow.isSelected());
        follow.performClick();
        SignedInApp.reloadUntil("her following", tab::onRefresh, tab.getView().findViewById(R.id.progress),
                () -> row(events, "Boris Ivanov", R.id.subscribe) != null
                        && row(events, "Boris Ivanov", R.id.subscribe).findViewById(R.id.subscribe).isSelected());

        // Vera's comment opens the discussion at her comment
        row(events, "Vera Smirnova", R.id.thumbnail).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("4001", comments.getStringExtra("extra_discussion_id"));
        assertEquals("6002", comments.getStringExtra("extra_comment_id"));
    }
}
