/*
 * Immutable holder for one page of users: the list, a total, a cursor and a hasMore flag, set once
 * in the constructor.
 */
package ru.ok.model.common;

import java.util.List;

import ru.ok.model.User;

public final class PageResult {

    public final List<User> items;

    public final int total;

    public final String cursor;

    public final boolean hasMore;

    public PageResult(List<User> items, int total, String cursor, boolean hasMore) {
        // The list reference is stored as given.
        this.items = items;
        this.total = total;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}
