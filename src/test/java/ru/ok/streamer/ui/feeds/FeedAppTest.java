package ru.ok.streamer.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.feeds.users.LikeUsersActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** The Feed tab: videos of the channels one follows, page by page; like, who liked, hide. */
@RunWith(AppTestRunner.class)
public class FeedAppTest {

    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && title.contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static String likes(RecyclerView list) {
        View card = card(list, "Morning walk on Red Square");
        return card == null ? "" : ((TextView) card.findViewById(R.id.likes)).getText().toString();
    }

    /** The filled areas that the list's decorations draw over its cards. */
    private static List<RectF> fillsOver(RecyclerView list) {
        List<RectF> fills = new ArrayList<>();
        Canvas over = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint.getStyle() != Paint.Style.STROKE && Color.alpha(paint.getColor()) > 0) fills.add(new RectF(rect));
            }
        };
        for (int i = 0; i < list.getItemDecorationCount(); i++) list.getItemDecorationAt(i).onDrawOver(over, list, new RecyclerView.State());
        return fills;
    }

    @Test
    public void likeWhoLikedHideAndPaging() throws Exception {
        MainActivity main = SignedInApp.start("boris", "boris-pass2");
        main.findViewById(R.id.tab_feed).performClick();
        SignedInApp.idle();
        FeedFragment feed = (FeedFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        RecyclerView list = feed.getView().findViewById(R.id.list);
        SignedInApp.waitFor("the first page", () -> card(list, "Morning walk on Red Square") != null);
        assertEquals("1", ((TextView) card(list, "Morning walk on Red Square").findViewById(R.id.likes)).getText().toString());
        // the dividers drawn over the cards leave them visible: nothing filled over them
        assertEquals(List.of(), fillsOver(list));
        // the list's end is padded clear of the bottom bar: scrolled to the end, the last card stops above it
        SignedInApp.assertEndClearsBottomBar(main, list);

        // he takes his like back: the stand-in has it, a reload shows it
        card(list, "Morning walk on Red Square").findViewById(R.id.likes_view).performClick();
        assertEquals("0", ((TextView) card(list, "Morning walk on Red Square").findViewById(R.id.likes)).getText().toString());
        View progress = feed.getView().findViewById(R.id.progress);
        SignedInApp.reloadUntil("his like taken back", feed::onRefresh, progress, () -> likes(list).equals("0"));
        // and likes it again; who liked it: him
        card(list, "Morning walk on Red Square").findViewById(R.id.likes_view).performClick();
        SignedInApp.reloadUntil("his like", feed::onRefresh, progress, () -> likes(list).equals("1"));
        card(list, "Morning walk on Red Square").findViewById(R.id.likes).performClick();
        LikeUsersActivity likes = SignedInApp.next(main, LikeUsersActivity.class);
        RecyclerView users = likes.findViewById(R.id.list);
        SignedInApp.waitFor("who liked", () -> SignedInApp.texts(users, R.id.name).contains("Boris Ivanov"));
        // with his channel's views
        assertEquals(List.of("45"), SignedInApp.texts(users, R.id.viewers));

        // he hides the card; the next page brings the next video, and the hidden one does not come back
        card(list, "Morning walk on Red Square").findViewById(R.id.dot_menu).performClick();
        SignedInApp.idle();
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Hide", ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getText().toString());
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        AppProcess.runApiService(main);
        SignedInApp.waitFor("the second page", () -> {
            list.scrollToPosition(0);
            return card(list, "Rehearsal recording") != null;
        });
        assertEquals(null, card(list, "Morning walk on Red Square"));
    }
}
