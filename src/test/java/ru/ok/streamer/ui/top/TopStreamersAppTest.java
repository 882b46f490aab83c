/*
 * Signs in, waits for the main screen's first row of streamers, opens the full list from that
 * row's last item and drives subscribing and unsubscribing there. The private row helper finds a
 * list row by the text of its name view, so each step looks the row up again rather than keeping
 * one. The screen is then recreated and torn down to check its layout survives.
 */
package ru.ok.streamer.ui.top;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** Top streamers: from the Top tab's streamers row, every streamer with a subscribe toggle. */
@RunWith(AppTestRunner.class)
public class TopStreamersAppTest {

    /**
     * Searches only the children laid out now, not the whole adapter, and returns null when no
     * shown row has that name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void allStreamersAndSubscribe() throws Exception {
        MainActivity main = SignedInApp.start("vera", "vera-pass3");
        RecyclerView list = main.findViewById(R.id.list);
        // The main list's first child must be the nested horizontal list of streamers.
        SignedInApp.waitFor("the streamers row", () -> list.getChildCount() > 0 && list.getChildAt(0) instanceof RecyclerView);
        RecyclerView row = (RecyclerView) list.getChildAt(0);
        // The row is scrolled to its last item and laid out, so that item's view is the last child
        // and can be clicked to open the full list.
        row.scrollToPosition(row.getAdapter().getItemCount() - 1);
        SignedInApp.idle();
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(TopStreamersActivity.class.getName(), all.getComponent().getClassName());
        ActivityController<TopStreamersActivity> screen = Robolectric.buildActivity(TopStreamersActivity.class, all).setup();
        RecyclerView streamers = screen.get().findViewById(R.id.list);
        // The list fills in the background, so the test waits for a known name before reading all
        // names.
        SignedInApp.waitFor("the streamers", () -> row(streamers, "Boris Ivanov") != null);
        // the streamers off air (those on air lead the Top tab's row)
        assertEquals(List.of("Boris Ivanov", "Vera Smirnova"), SignedInApp.texts(streamers, R.id.name));
        assertEquals("Russia, Kazan", ((TextView) row(streamers, "Boris Ivanov").findViewById(R.id.location)).getText().toString());

        // she subscribes to Boris, then changes her mind
        row(streamers, "Boris Ivanov").findViewById(R.id.subscribe).performClick();
        // The subscriber count goes from 0 to 1 and back, and each check looks the row up afresh
        // because rows can be rebound.
        SignedInApp.waitFor("subscribed", () -> "1".contentEquals(((TextView) row(streamers, "Boris Ivanov").findViewById(R.id.subscribers)).getText()));
        row(streamers, "Boris Ivanov").findViewById(R.id.subscribe).performClick();
        SignedInApp.waitFor("unsubscribed", () -> "0".contentEquals(((TextView) row(streamers, "Boris Ivanov").findViewById(R.id.subscribers)).getText()));

        // turned sideways, the screen keeps its one list
        screen.recreate();
        // After recreation the content view must still hold a single list, not one added on top of
        // another.
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.content)).getChildCount());

        // and leaves the screen
        screen.pause().stop().destroy();
    }
}
