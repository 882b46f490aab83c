/*
 * Drives PagedLoader against a synchronous in-memory source and records what it reports to its
 * listener. setController starts the first load at once, because the source answers inside load.
 * Later calls to loadForward and retry page through the list. The tests check the items, the
 * loading and empty flags, and error blocking.
 */
package ru.ok.streamer.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Paging state: pages in order, loading flags per direction, the end, and errors with retry. */
public class PagedLoaderTest {

    /** Pages of a fixed list, answered at once; fails the next request while failNext is set. */
    static final class ListSource implements PageSource<Integer> {
        final List<Integer> all;
        Exception failNext;

        ListSource(Integer... items) {
            all = Arrays.asList(items);
        }

        @Override
        public void load(String anchor, LoadDirection direction, LoadCallback<PageResult<Integer>> callback, int count) {
            // failNext is cleared before onError, so exactly one request fails and a later retry
            // reaches the list.
            if (failNext != null) {
                Exception e = failNext;
                failNext = null;
                callback.onError(e);
                return;
            }
            // The anchor is the index of the next unread item as a string, and null means the
            // start. With five items and count 2, the pages are [1,2] with anchor "2", then [3,4]
            // with "4", then [5] with null, which marks the end.
            int from = anchor == null ? 0 : Integer.parseInt(anchor);
            int to = Math.min(all.size(), from + count);
            callback.onSuccess(new PageResult<>(new ArrayList<>(all.subList(from, to)),
                    to < all.size() ? String.valueOf(to) : null, null));
        }
    }

    /**
     * Keeps only the flags, error and shown items that the assertions read; every other callback
     * is ignored.
     */
    static final class State implements PagingListener<Integer> {
        final List<Integer> shown = new ArrayList<>();
        boolean initialLoading, forwardLoading, empty;
        Exception forwardError;

        @Override public void setInitialError(Exception e) { }
        @Override public void itemInserted(Integer item) { }
        @Override public void itemChanged(Integer old, Integer newItem) { }
        @Override public void itemsLoaded(List<Integer> items, LoadDirection direction) { shown.addAll(items); }
        @Override public void loadFinished(LoadDirection direction) { }
        @Override public void setInitialLoading(boolean loading) { initialLoading = loading; }
        @Override public void setForwardLoading(boolean loading) { forwardLoading = loading; }
        @Override public void setForwardError(Exception e) { forwardError = e; }
        @Override public void itemRemoved(Integer item) { }
        @Override public void setBackwardError(Exception e) { }
        @Override public void setBackwardLoading(boolean loading) { }
        @Override public void setEmptyState(boolean empty) { this.empty = empty; }
    }

    @Test
    public void loadsPagesForwardUntilTheEnd() {
        PagedLoader<Integer> loader = new PagedLoader<>(new ListSource(1, 2, 3, 4, 5), 2);
        State state = new State();
        loader.setController(state);

        assertEquals(Arrays.asList(1, 2), loader.items);
        assertFalse("a source answering at once ends the initial load", state.initialLoading);
        // Forward loading still reads true after the first page while more items remain; after the
        // last page it turns false.
        assertTrue(state.forwardLoading);

        loader.loadForward();
        loader.loadForward();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), loader.items);
        assertEquals(loader.items, state.shown);
        assertFalse(state.forwardLoading);

        // The last page returned a null anchor, so this call adds nothing and the count stays at
        // 5.
        loader.loadForward(); // past the end: nothing more
        assertEquals(5, loader.items.size());
        assertFalse(state.empty);
    }

    @Test
    public void emptySourceShowsEmptyState() {
        // With no items, the first page is empty with a null anchor (0 < 0 is false), so the empty
        // state is set and no forward loading remains.
        PagedLoader<Integer> loader = new PagedLoader<>(new ListSource(), 10);
        State state = new State();
        loader.setController(state);
        assertTrue(state.empty);
        assertFalse(state.forwardLoading);
    }

    @Test
    public void forwardErrorBlocksPagingUntilRetry() {
        ListSource source = new ListSource(1, 2, 3);
        PagedLoader<Integer> loader = new PagedLoader<>(source, 2);
        State state = new State();
        loader.setController(state);

        Exception failure = new Exception("offline");
        source.failNext = failure;
        loader.loadForward();
        assertSame(failure, state.forwardError);
        assertFalse(state.forwardLoading);

        // While forwardError is set, loadForward requests nothing, so the items stay [1,2].
        loader.loadForward(); // blocked by the error
        assertEquals(Arrays.asList(1, 2), loader.items);

        // The retry clears the error, and the source, whose failNext was already used, then
        // returns [3] from anchor "2".
        loader.retry(LoadDirection.FORWARD);
        assertNull(state.forwardError);
        assertEquals(Arrays.asList(1, 2, 3), loader.items);
    }
}
