/*
 * Thin layer over the onelog library. Every event goes through startEvent, which fixes the
 * collector from LogCategory and sets type 1, count 1 and time 0. Custom key/value fields are then
 * added, and the item is built and logged. LogCategory maps each category to its collector name,
 * and paramKey picks the field key so that feed events use target where app events use param.
 */
package ru.ok.streamer.stats;

public final class OneLog {

    public enum LogCategory {
        COLLECTOR("ok.mobile.apps.oklive"),
        COLLECTOR_FEEDS("feed.stat.collector");

        private String name;

        LogCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static void logEvent(LogCategory logCategory, String event, String... kv) {
        ru.ok.android.onelog.OneLog.log(buildEvent(logCategory, event, kv));
    }

    // kv holds alternating keys and values; a trailing unpaired key is ignored
    public static ru.ok.android.onelog.OneLogItem buildEvent(LogCategory logCategory, String event, String... kv) {
        ru.ok.android.onelog.OneLogItem.Builder builder = startEvent(logCategory, event);
        if (kv != null) {
            // Pairs are counted by integer division, e.g. five values give two pairs from
            // kv[0..3], and kv[4] is dropped.
            for (int i = 0; i < kv.length / 2; i++) {
                builder.setCustom(kv[i * 2 + 0], kv[i * 2 + 1]);
            }
        }
        return builder.build();
    }

    public static ru.ok.android.onelog.OneLogItem.Builder startEvent(LogCategory logCategory, String event){
        return ru.ok.android.onelog.OneLogItem.builder()
                .setCollector(logCategory.getName())
                .setType(1)
                .setOperation(event)
                .setCount(1)
                .setTime(0L);
    }

    /**
     * For example "a b c" becomes "a_b_c", and null becomes the text null.
     */
    public static String normalizeValue(String value) {
        return value == null ? "null" : value.replaceAll(" ", "_");
    }

    /**
     * Logs an error event with s under target for the feeds collector and under param otherwise.
     */
    public static void logError(LogCategory logCategory, String s) {
        String key = paramKey(logCategory);
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(logCategory, "error").setCustom(key, s).build());
    }

    public static void logAppEvent(String param) {
        logAppEventWithStatType(param, null);
    }

    public static void logAppEventWithStatType(String param, String statType) {
        ru.ok.android.onelog.OneLogItem.Builder event = OneLog.startEvent(LogCategory.COLLECTOR, "app_event").setCustom("param", param);
        // stat_type is left out entirely when null, rather than logged as null.
        if (statType != null) {
            event.setCustom("stat_type", statType);
        }
        ru.ok.android.onelog.OneLog.log(event.build());
    }

    public static void logUiClick(String s) {
        String key = paramKey(LogCategory.COLLECTOR);
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(LogCategory.COLLECTOR, "ui_click").setCustom(key, s).build());
    }

    public static void logUploadStart(String place) {
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(LogCategory.COLLECTOR, "uploadStart").setCustom("place", place).build());
    }

    public static void logUploadEnd(String status) {
        String key = paramKey(LogCategory.COLLECTOR);
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(LogCategory.COLLECTOR, "uploadEnd").setCustom(key, status).build());
    }

    private static String paramKey(LogCategory logCategory) {
        return logCategory == LogCategory.COLLECTOR_FEEDS ? "target" : "param";
    }
}
