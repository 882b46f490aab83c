/*
 * One page returned by a PageSource: its items, the anchors for the next forward and backward
 * requests, and typed extras. PagedLoader treats a null anchor as the end of the list in that
 * direction.
 */
package ru.ok.streamer.paging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.streamer.paging.adapter.ExtraKey;

public class PageResult<T> {
    private final Map<ExtraKey, Object> extras = new HashMap<>();

    public final List<T> items;
    public final String forwardAnchor;
    public final String backwardAnchor;

    public PageResult(List<T> items, String forwardAnchor, String backwardAnchor) {
        this.items = items;
        this.forwardAnchor = forwardAnchor;
        this.backwardAnchor = backwardAnchor;
    }

    public <ADDITIONAL_DATA> void setExtra(ExtraKey<ADDITIONAL_DATA> key, ADDITIONAL_DATA data) {
        extras.put(key, data);
    }

    /**
     * Lookup relies on ExtraKey identity, so the same key instance used in setExtra is needed; a
     * missing key yields null.
     */
    public <ADDITIONAL_DATA> ADDITIONAL_DATA getExtra(ExtraKey<ADDITIONAL_DATA> key) {
        return key.readFrom(extras);
    }
}
