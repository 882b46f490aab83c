package ru.ok.streamer.ui.search;

import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchItem;
import ru.ok.api.search.model.SearchResult;

/**
 * Lookups in a quick search answer.
 */
final class SearchResultUtils {

    private SearchResultUtils() {
    }

    /** The answer's section of the given type; null without an answer or without such a section. */
    static SearchItem findResult(SearchResult result, EntityType type) {
        if (result == null) {
            return null;
        }
        for (SearchItem item : result.items) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }
}
