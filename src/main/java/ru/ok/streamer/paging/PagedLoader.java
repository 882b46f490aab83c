/*
 * Pages a list from a PageSource in both directions, keeps the merged items, and mirrors its
 * loading, error and empty state to the attached PagingListener. Attaching a listener replays the
 * held items and, on the first attach only, starts the INITIAL request; each later forward or
 * backward request sends the anchor saved from the previous page. Only one request may be in
 * flight at a time. The success and error callbacks update items, anchors and flags, then push the
 * state through notifyState and notify the optional listener field.
 */
package ru.ok.streamer.paging;

import java.util.ArrayList;

public class PagedLoader<T> extends Controller<PagingListener<T>> {
    String forwardAnchor;
    String backwardAnchor;
    /**
     * When true, a page that leaves fewer than pageSize items in total starts the next request at
     * once, forward first.
     */
    public boolean autoPrefetch;
    /**
     * Optional extra observer, told about each page or error after the controller.
     */
    public LoadCallback<PageResult<T>> listener;

    public PagedLoader(PageSource<T> source, int pageSize) {
        this.source = source;
        this.pageSize = pageSize;
    }

    /**
     * Set while source.load is pending; load throws if it is already set, while loadForward and
     * loadBackward just skip.
     */
    boolean requestInProgress = false;

    boolean initialLoading = false;
    boolean forwardLoading = false;
    boolean backwardLoading = false;

    /**
     * A stored error blocks further requests in its direction until retry clears it; initialError
     * blocks both directions.
     */
    Exception initialError = null;
    Exception forwardError = null;
    Exception backwardError = null;

    boolean empty = false;

    /**
     * Counts attaches; only the first starts the INITIAL request, later ones only replay the held
     * items.
     */
    int loadCount = 0;

    public final ArrayList<T> items = new ArrayList<>();

    /**
     * Set once the source returns a null anchor for that direction.
     */
    boolean forwardEnd = false;
    boolean backwardEnd = false;

    final PageSource<T> source;
    final int pageSize;

    @Override public void onLoad() {
        // Replays every held item as a forward load so a re-attached listener rebuilds its list;
        // the list is empty on the first attach.
        controller.itemsLoaded(items, LoadDirection.FORWARD);

        if(loadCount == 0) {
            // Set before the request, so a source that answers at once can clear it.
            initialLoading = true;
            load(LoadDirection.INITIAL);
        }

        loadCount++;
        notifyState();
    }

    private void notifyState() {
        controller.setForwardLoading(this.forwardLoading);
        controller.setBackwardLoading(this.backwardLoading);
        controller.setInitialLoading(this.initialLoading);

        controller.setInitialError(this.initialError);

        controller.setBackwardError(this.backwardError);
        controller.setForwardError(this.forwardError);

        controller.setEmptyState(this.empty);
    }

    /**
     * Sends one request for direction with its saved anchor and pageSize; the callbacks run on
     * whatever thread the source calls them from.
     */
    private void load(final LoadDirection direction) {
        if(requestInProgress) throw new RuntimeException("requestInProgress already");

        requestInProgress = true;

        source.load(anchorFor(direction), direction, new LoadCallback<PageResult<T>>() {
            @Override
            public void onSuccess(PageResult<T> page) {
                // Cleared first so the autoPrefetch step at the end can start another request.
                requestInProgress = false;
                if(direction == LoadDirection.BACKWARD) {
                    // Backward pages go in front of the current items, all other pages after them.
                    PagedLoader.this.items.addAll(0, page.items);
                } else {
                    PagedLoader.this.items.addAll(page.items);
                }
                // The controller may have been unloaded while the request was pending.
                if (controller != null)
                    controller.itemsLoaded(page.items, direction);

                if(direction == LoadDirection.INITIAL) {
                    forwardAnchor = page.forwardAnchor;
                    backwardAnchor = page.backwardAnchor;
                    // The INITIAL page sets both anchors and both end flags; later pages touch
                    // only their own direction.
                    forwardEnd = page.forwardAnchor == null;
                    backwardEnd = page.backwardAnchor == null;
                } else if(direction == LoadDirection.FORWARD) {
                    forwardEnd = page.forwardAnchor == null;
                    forwardAnchor = page.forwardAnchor;
                } else if(direction == LoadDirection.BACKWARD) {
                    backwardEnd = page.backwardAnchor == null;
                    backwardAnchor = page.backwardAnchor;
                }

                if(direction == LoadDirection.INITIAL) {
                    if(items.isEmpty()) empty = true;
                    initialLoading = false;
                    // After the first page, each direction that still has more data stays marked
                    // as loading between pages; the flag clears only when that end is reached or a
                    // request fails.
                    if(!forwardEnd) forwardLoading = true;
                    if(!backwardEnd) backwardLoading = true;
                } else if(direction == LoadDirection.FORWARD) {
                    if(forwardEnd) forwardLoading = false;
                } else if(direction == LoadDirection.BACKWARD) {
                    if(backwardEnd) backwardLoading = false;
                }

                if (controller != null) {
                    notifyState();
                    controller.loadFinished(direction);
                }
                if (listener != null) {
                    listener.onSuccess(page);
                }
                // Example: pageSize 20 and an INITIAL page of 5 items with a forward anchor gives
                // 5 < 20, so loadForward runs; once forwardEnd is set, backward is tried instead.
                if (items.size() < pageSize && autoPrefetch) {
                    if (!forwardEnd) loadForward();
                    else if (!backwardEnd) loadBackward();
                }
            }

            @Override
            public void onError(Exception e) {
                requestInProgress = false;

                // The failing direction's spinner gives way to its error; items and anchors stay
                // as they were.
                if(direction == LoadDirection.INITIAL) {
                    initialError = e;
                    initialLoading = false;
                } else if(direction == LoadDirection.FORWARD) {
                    forwardError = e;
                    forwardLoading = false;
                } else if(direction == LoadDirection.BACKWARD) {
                    backwardError = e;
                    backwardLoading = false;
                }

                if (controller != null)
                    notifyState();
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }, this.pageSize);
    }

    private String anchorFor(LoadDirection direction) {
        final String anchor;

        switch(direction) {
            case INITIAL:
                anchor = null;
                break;
            case BACKWARD:
                anchor = backwardAnchor;
                break;
            case FORWARD:
                anchor = forwardAnchor;
                break;
            default: throw new RuntimeException();
        }
        return anchor;
    }

    public void loadForward() {
        // No-op while a request is pending, after an initial or forward error, or at the forward
        // end, so scroll listeners may call it repeatedly.
        if(!requestInProgress && initialError == null && forwardError == null && !forwardEnd) {
            load(LoadDirection.FORWARD);
        }
    }

    public void loadBackward() {
        if(!requestInProgress && initialError == null && backwardError == null && !backwardEnd) {
            load(LoadDirection.BACKWARD);
        }
    }

    /**
     * Clears the stored error for direction, shows its spinner, pushes the state and reloads;
     * throws if a request is pending or no error is stored for that direction, and needs an
     * attached controller.
     */
    public void retry(LoadDirection direction) {
        if(requestInProgress) throw new IllegalStateException("!requestInProgress");

        if(direction == LoadDirection.INITIAL) {
            if(initialError == null) throw new IllegalStateException("direction == LoadDirection.INITIAL && visibleBigException == null");
            initialError = null;
            initialLoading = true;
        }
        if(direction == LoadDirection.FORWARD) {
            if(forwardError == null) throw new IllegalStateException("direction == LoadDirection.FORWARD && visibleFooterException == null");
            forwardError = null;
            forwardLoading = true;
        }
        if(direction == LoadDirection.BACKWARD) {
            if(backwardError == null) throw new IllegalStateException("direction == LoadDirection.BACKWARD && visibleHeaderException == null");
            backwardError = null;
            backwardLoading = true;
        }

        notifyState();
        load(direction);
    }

    /**
     * Removes the first equal item and recomputes the empty state; needs an attached controller.
     */
    public void removeItem(T item) {
        items.remove(item);
        controller.itemRemoved(item);
        empty = items.isEmpty();
        notifyState();
    }

    /**
     * Puts the item at the front and clears the empty state; needs an attached controller.
     */
    public void prependItem(T item) {
        items.add(0, item);
        controller.itemInserted(item);
        empty = false;
        notifyState();
    }

    /**
     * Replaces only the first item equal to oldItem and does nothing if none matches.
     */
    public void replaceItem(T oldItem, T newItem) {
        int idx = items.indexOf(oldItem);
        if(idx != -1) {
            items.set(idx, newItem);
            if (controller != null)
                controller.itemChanged(oldItem, newItem);
        }
    }

}
