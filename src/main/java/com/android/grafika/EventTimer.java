/*
 * Reports a timed span as two analytics events, "<prefix>_start" and "<prefix>_stop". The stop
 * event carries the elapsed milliseconds.
 */
package com.android.grafika;

import ru.ok.media.events.PlayerListener;

public class EventTimer {
    private final PlayerListener analytics;
    private final String eventPrefix;

    private long startTimeMs;
    private String currentEvent;

    public EventTimer(PlayerListener analytics, String eventPrefix) {
        this.analytics = analytics;
        this.eventPrefix = eventPrefix;
    }

    /**
     * The key is "<codecName>.<dim>", such as "old.720". The same key again is ignored, while a
     * different key first stops the running span.
     */
    public void start(String codecName, int dim) {
        String event = codecName + "." + Integer.toString(dim);
        if (!event.equals(currentEvent)) {
            stop();
            currentEvent = event;
            startTimeMs = System.currentTimeMillis();
            //noinspection ConstantConditions
            analytics.onEvent(eventPrefix + "_start", currentEvent, null);
        }
    }

    public void stop() {
        // A zero startTimeMs means no span is running. Durations are capped at 3600000 ms (one
        // hour).
        if (startTimeMs > 0) {
            long durationMs = Math.min(60 * 60 * 1000, (System.currentTimeMillis() - startTimeMs));
            //noinspection ConstantConditions
            analytics.onEvent(eventPrefix + "_stop", currentEvent, Long.toString(durationMs));
            startTimeMs = 0;
            currentEvent = null;
        }
    }
}
