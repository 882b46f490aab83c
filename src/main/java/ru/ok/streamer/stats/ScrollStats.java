/*
 * Logs scroll depth as a ui_scroll event, with the value under param and the location under place.
 */
package ru.ok.streamer.stats;

import ru.ok.streamer.stats.OneLog.LogCategory;

public class ScrollStats {

    public static void logScroll(int val, String place){
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR, "ui_scroll", "param", String.valueOf(val), "place", place);
    }
}
