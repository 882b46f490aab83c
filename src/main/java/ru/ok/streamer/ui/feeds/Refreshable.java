/*
 * Declares one no-argument refresh callback for implementers to provide.
 */
package ru.ok.streamer.ui.feeds;

public interface Refreshable {
    void refresh();
}
