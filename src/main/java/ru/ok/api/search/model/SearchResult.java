package ru.ok.api.search.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.api.video.model.channel.Channel2;

/**
 * A quick search answer: its sections in the order asked for, and the live channels (subscribed flag,
 * subscriber count) of the users and groups found, keyed by owner id.
 */
public final class SearchResult {
    public final List<SearchItem> items = new ArrayList<>();
    public final Map<String, Channel2> userChannels = new HashMap<>();
    public final Map<String, Channel2> groupChannels = new HashMap<>();
}
