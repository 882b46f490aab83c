/*
 * Builds a collector log item for a video event with vid, ct (content type) and place fields. It
 * then hands the item to OneLog, either queued through log or sent immediately through logNow.
 */
package ru.ok.streamer.videostats;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;

public final class VideoEvents {

    public static void logEvent(VideoEventType eventType, String vid, VideoFormat videoFormat, String place) {
        // Uses queued logging by default.
        logEvent(eventType, vid, videoFormat, place, false);
    }

    public static void logEvent(VideoEventType event, String vid, VideoFormat videoFormat, String place, boolean logNow) {
        final OneLogItem item =
                ru.ok.streamer.stats.OneLog.buildEvent(
                        ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR,
                        event.toString(),
                        "vid", vid,
                        "ct", videoFormat != null ? videoFormat.toString() : null,
                        "place", place);

        if (logNow) {
            OneLog.logNow(item);
        } else {
            OneLog.log(item);
        }
    }
}
