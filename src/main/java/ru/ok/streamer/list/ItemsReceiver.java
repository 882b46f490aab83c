/*
 * Contract for an adapter that accepts a whole replacement list of items.
 */
package ru.ok.streamer.list;

import java.util.List;

public interface ItemsReceiver<T> {
    void submitItems(List<T> items);
}
