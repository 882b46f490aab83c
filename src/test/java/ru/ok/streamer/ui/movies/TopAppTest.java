package ru.ok.streamer.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** The Top tab, the main screen's first tab: live cards page by page, the streamers row and the promo header. */
@RunWith(AppTestRunner.class)
public class TopAppTest {

    @Test
    public void liveCardsStreamersAndTheLiveEvent() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        RecyclerView list = main.findViewById(R.id.list);
        // the rows come as their loads end: wait for the streamers row on top and the live event under it
        SignedInApp.waitFor("live cards, the streamers and the live event", () -> SignedInApp.texts(list, R.id.owner_name).size() > 0
                && list.getChildAt(0) instanceof RecyclerView && SignedInApp.texts((RecyclerView) list.getChildAt(0), R.id.name).size() == 4
                && list.getChildAt(1).findViewById(R.id.button) != null);
        // the streamers row: channels with their owners, users and the group, those on air first, each once, then "all"
        assertEquals(List.of("Anna Petrova", "Live Music Club", "Boris Ivanov", "Vera Smirnova"),
                SignedInApp.texts((RecyclerView) list.getChildAt(0), R.id.name));
        assertEquals(5, ((RecyclerView) list.getChildAt(0)).getAdapter().getItemCount());

        // the live event for her, live now: its text, its button, and tapping it picks its tag for the next stream
        View header = list.getChildAt(1);
        assertEquals("Jazz week: stream your band", ((TextView) header.findViewById(R.id.text)).getText().toString());
        assertEquals("Go live", ((TextView) header.findViewById(R.id.button)).getText().toString());
        header.performClick();
        TextView drawer = main.findViewById(R.id.promo_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(drawer.getText().toString().contains("#jazzweek"));

        // pages of one card (the stand-in's chunkSize.top): the second page follows the first, each card once, with its viewers
        SignedInApp.waitFor("the second page", () -> SignedInApp.cards(list).size() > 1);
        List<String> cards = SignedInApp.cards(list);
        assertTrue(cards.toString(), cards.containsAll(List.of("Jazz evening live 30", "Morning walk on Red Square 12")));
        assertEquals(new HashSet<>(cards).size(), cards.size());

        // every 15 s the shown cards' pictures are fetched again: each stays one picture, not wrapped again in the one
        // shown before (ever deeper, that overflowed the main thread)
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
        int pictures = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.thumbnail);
            if (thumbnail != null && thumbnail.getDrawable() != null) {
                pictures++;
                assertFalse(thumbnail.getDrawable() instanceof TransitionDrawable
                        && ((TransitionDrawable) thumbnail.getDrawable()).getDrawable(0) instanceof TransitionDrawable);
            }
        }
        assertTrue(pictures > 0);

        // its loader loading again (as when stopped and started mid-load) shows the streamers row anew, each still once
        boolean[] shown = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                shown[0] = true;
            }
        });
        LoaderManager.getInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_content)).getLoader(100).onContentChanged();
        SignedInApp.waitFor("the streamers loaded again", () -> shown[0]);
        assertEquals(5, ((RecyclerView) list.getChildAt(0)).getAdapter().getItemCount());
    }
}
