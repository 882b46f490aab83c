package ru.ok.streamer.paging;

/**
 * anchor selects the starting point and count is the loader's pageSize.
 */
public interface PageSource<T> {
    //anchor is null for the INITIAL direction
    void load(String anchor, LoadDirection direction, LoadCallback<PageResult<T>> callback, int count);
}
