/*
 * Placeholder Startable whose constructor, start and stop do nothing. The id and name are not
 * stored.
 */
package ru.ok.media.utils;

public class Session implements Startable {
    public Session(long id, String name) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
