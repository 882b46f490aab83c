/*
 * Checks that HeaderAdapterWrapper, given a header count, shifts the wrapped adapter's change
 * notices down by that many positions and keeps header holders away from the wrapped adapter. A
 * counting Cards adapter sits under an anonymous wrapper with one bare header. An observer on the
 * wrapper records each range change as text, and Cards records each holder it is asked to recycle.
 */
package ru.ok.streamer.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A list under header rows (the Top tab: streamers and promo over the paged cards) hears of its pages where they show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeaderAdapterWrapperTest {

    /**
     * Its count is a plain field so the test can set it just before each notice, keeping
     * getItemCount in step with what that notice says.
     */
    private static class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count = 2;
        final List<RecyclerView.ViewHolder> recycled = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycled.add(holder);
        }
    }

    @Test
    public void pagesAreNotifiedBelowTheHeaderAndHeadersAreNotRecycledAsCards() {
        Cards cards = new Cards();
        HeaderAdapterWrapper list = new HeaderAdapterWrapper(cards) {
            @Override
            protected int getHeaderCount() {
                return 1;
            }

            @Override
            protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int index) {
            }
        };
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        list.onAttachedToRecyclerView(view);
        List<String> heard = new ArrayList<>();
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                heard.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                heard.add("removed " + positionStart + "+" + itemCount);
            }
        });

        // With one header, the card inserted at 2 becomes wrapper position 2 + 1 = 3, and the card
        // removed at 0 becomes position 1. The count goes from 2 to 3 and back, so each notice
        // matches the adapter's size.
        cards.count = 3;
        cards.notifyItemInserted(2);
        cards.count = 2;
        cards.notifyItemRemoved(0);
        assertEquals(List.of("inserted 3+1", "removed 1+1"), heard);

        // Position 0 lies inside the single header, so its view type yields a header holder.
        // Recycling that holder must not reach Cards, whose recycled list stays empty.
        RecyclerView.ViewHolder header = list.createViewHolder(view, list.getItemViewType(0));
        list.onViewRecycled(header);
        assertTrue(cards.recycled.isEmpty());
    }
}
