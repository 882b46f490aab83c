/*
 * Start/stop lifecycle swapped in and out by StartableHolder.
 */
package ru.ok.media.utils;

public interface Startable {
    void start();
    void stop();
}
