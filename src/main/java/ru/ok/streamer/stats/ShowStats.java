/*
 * Logs a showStatistics event for the given video id under vid.
 */
package ru.ok.streamer.stats;

import ru.ok.streamer.stats.OneLog.LogCategory;

public class ShowStats {

    public static void logShow(String videoId){
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR, "showStatistics", "vid", videoId);
    }

}
