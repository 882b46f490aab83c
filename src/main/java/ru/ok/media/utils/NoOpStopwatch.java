/*
 * Stopwatch that does nothing; its (logEvery, label) constructor matches SamplingStopwatch's so
 * either can be swapped in.
 */
package ru.ok.media.utils;

public class NoOpStopwatch implements Stopwatch {

    public NoOpStopwatch() {
    }

    public NoOpStopwatch(long logEvery, String label) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
