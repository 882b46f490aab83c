package ru.ok.streamer.ui.feeds;

/**
 * Callback with one argument-free method for a refresh request.
 */
public interface FeedRefreshListener {
    void onRefresh();
}
