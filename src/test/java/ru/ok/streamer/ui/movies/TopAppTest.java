package ru.ok.streamer.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.movies.promo.PromoInfoActivity;
import ru.ok.streamer.ui.player.PlayerActivity;

/** The Top tab, the main screen's first tab: live cards page by page, the streamers row and the promo header. */
@RunWith(AppTestRunner.class)
public class TopAppTest {

    /** The texts of the given view in each row of a list. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void liveCardsStreamersAndTheLiveEvent() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        RecyclerView list = main.findViewById(R.id.list);
        SignedInApp.waitFor("live cards", () -> texts(list, R.id.owner_name).size() > 0);
        // the streamers row: channels with their owners, users and the group
        assertEquals(List.of("Anna Petrova", "Boris Ivanov", "Live Music Club", "Vera Smirnova"),
                texts((RecyclerView) list.getChildAt(0), R.id.name));

        // the live event for her, live now: its text, its button, and tapping it picks its tag for the next stream
        View header = list.getChildAt(1);
        assertEquals("Jazz week: stream your band", ((TextView) header.findViewById(R.id.text)).getText().toString());
        assertEquals("Go live", ((TextView) header.findViewById(R.id.button)).getText().toString());
        header.performClick();
        TextView drawer = main.findViewById(R.id.promo_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(drawer.getText().toString().contains("#jazzweek"));
        header.findViewById(R.id.info).performClick();
        SignedInApp.next(main, PromoInfoActivity.class);

        // pages of one card (the stand-in's chunkSize.top): the second page follows the first, then paging ends
        Thread.sleep(1000);
        SignedInApp.idle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        SignedInApp.idle();
        assertEquals(List.of("Live Music Club", "Anna Petrova"), texts(list, R.id.owner_name));
        assertEquals(List.of("30", "12"), texts(list, R.id.count));
    }
}
