package app.stats;

import ru.ok.android.onelog.OneLogItem;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.OneLog.LogCategory;

/**
 * Stats events of the camera and sharing screens, handed to the analytics log through
 * {@link ru.ok.streamer.stats.OneLog}.
 */
public final class StatsLogger {

    /** The collector an event goes to. */
    public enum Collector {
        COLLECTOR(LogCategory.COLLECTOR),
        COLLECTOR_FEEDS(LogCategory.COLLECTOR_FEEDS);

        final LogCategory category;

        Collector(LogCategory category) {
            this.category = category;
        }
    }

    private StatsLogger() {
    }

    /** kv holds alternating keys and values. */
    public static void sendEvent(Collector collector, String event, String... kv) {
        OneLog.logEvent(collector.category, event, kv);
    }

    public static OneLogItem.Builder event(Collector collector, String event) {
        return OneLog.startEvent(collector.category, event);
    }

    public static void logError(Collector collector, String error) {
        OneLog.logError(collector.category, error);
    }

    public static void logAppParam(String param) {
        OneLog.logAppEvent(param);
    }

    public static void logClick(String param) {
        OneLog.logUiClick(param);
    }

    public static String escape(String value) {
        return OneLog.normalizeValue(value);
    }
}
