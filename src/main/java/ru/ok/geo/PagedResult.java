/*
 * Immutable holder for one page of results: the data, whether more pages follow, and an anchor
 * string.
 */
package ru.ok.geo;

import androidx.annotation.Nullable;

public class PagedResult<D> {
    @Nullable
    private final D data;
    private final boolean hasMore;
    /**
     * May be null; hasMore is stored on its own and is not derived from whether an anchor is
     * present.
     */
    @Nullable
    private final String anchor;

    public PagedResult(@Nullable D data, boolean hasMore, @Nullable String anchor) {
        this.data = data;
        this.hasMore = hasMore;
        this.anchor = anchor;
    }

    @Nullable
    public D getData() {
        return data;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    @Nullable
    public String getAnchor() {
        return anchor;
    }
}
