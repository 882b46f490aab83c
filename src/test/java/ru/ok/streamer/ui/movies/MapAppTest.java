/*
 * Drives the map of nearby streams from a signed-in user's feed. A tap on the first feed card's
 * time view opens MapActivity with a Location extra. The test then pushes a camera-move event
 * around that place straight into the map controller's event stream. It checks the region's cards,
 * that none of them repeats, and that a card opens the player with its movie id.
 */
package ru.ok.streamer.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ok.android.utils.Event;
import ok.android.utils.map.MapViewController;
import ok.android.utils.map.events.CameraMovedEvent;
import ru.ok.live.R;
import ru.ok.places.place.Coordinates;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.video.geo.GeoRectangle;

/** The map of streams near a place, opened from a feed card's place. */
@RunWith(AppTestRunner.class)
public class MapAppTest {

    @Test
    public void streamsAroundAFeedCardsPlace() throws Exception {
        MainActivity main = SignedInApp.start("vera", "vera-pass3");
        main.findViewById(R.id.tab_feed).performClick();
        SignedInApp.idle();
        View feed = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        SignedInApp.waitFor("the feed card", () -> ((RecyclerView) feed.findViewById(R.id.list)).getChildCount() > 0);
        feed.findViewById(R.id.time).performClick();
        MapActivity map = SignedInApp.next(main, MapActivity.class);
        Coordinates place = map.getIntent().getParcelableExtra("Location");

        // the map (a Play services view, absent here) reports its camera over the place (Gorky Park), as far as Kazan
        TopMapFragment fragment = (TopMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.content);
        // Reads the fragment's field by its name, so renaming the field breaks this test.
        // setAccessible lets get read it whatever its access.
        Field controller = TopMapFragment.class.getDeclaredField("locationPresenter");
        controller.setAccessible(true);
        ((MapViewController) controller.get(fragment)).getEvents().setValue(new Event<>(new CameraMovedEvent(new GeoRectangle((float) place.latitude - 2, (float) place.longitude - 1,
                (float) place.latitude + 2, (float) place.longitude + 12), 320, 470)));
        RecyclerView list = map.findViewById(R.id.list_top);
        // Waits for at least three cards, the three that the assertion below expects.
        SignedInApp.waitFor("the streams in the region", () -> list.getAdapter().getItemCount() >= 3);
        // the next page of the region brings the same videos again: each is shown once
        for (int i = 0; i < 10; i++) {
            // Ten rounds of a 200 ms sleep plus idling give a following page of the region about 2
            // s to arrive. Any duplicate that page brought would then show up in the cards.
            Thread.sleep(200);
            SignedInApp.idle();
        }
        List<String> cards = SignedInApp.cards(list);
        // A card reads as its title, then its count, then its length only when the time view is
        // visible. The recorded Kazan video adds 1:35, while the live ones end at their count.
        assertTrue(cards.toString(), cards.containsAll(List.of("Jazz evening live 30", "Morning walk on Red Square 12", "Kazan Kremlin at night 45 1:35")));
        assertEquals(new HashSet<>(cards).size(), cards.size());
        // The second row is checked by title before the click, so the movie id asserted below is
        // known to belong to it.
        assertEquals("Morning walk on Red Square", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        list.getChildAt(1).performClick();
        Intent player = shadowOf(map).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("4001", player.getStringExtra("EXTRA_MOVIE_ID"));
    }
}
