/*
 * Receives PagedLoader's item changes and its per-direction loading, error and empty state;
 * notifyState pushes all the state setters together after each change.
 */
package ru.ok.streamer.paging;

import java.util.List;

public interface PagingListener<T> {
    void setInitialError(Exception e);

    void itemInserted(T item);
    void itemChanged(T old, T newItem);
    void itemsLoaded(List<T> items, LoadDirection direction);
    void loadFinished(LoadDirection direction);

    void setInitialLoading(boolean loading);
    void setForwardLoading(boolean loading);

    void setForwardError(Exception e);

    void itemRemoved(T item);
    void setBackwardError(Exception e);
    void setBackwardLoading(boolean loading);

    void setEmptyState(boolean empty);
}
