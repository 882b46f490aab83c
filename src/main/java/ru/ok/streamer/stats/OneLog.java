package ru.ok.streamer.stats;

public final class OneLog {

    /**
     * Each category carries the collector name sent with its events.
     */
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

    /**
     * Builds and submits the event in one call.
     */
    public static void logEvent(LogCategory logCategory, String event, String... kv) {
        ru.ok.android.onelog.e_2.a(buildEvent(logCategory, event, kv));
    }

    // kv holds alternating keys and values; a trailing unpaired key is ignored
    public static ru.ok.android.onelog.h_2 buildEvent(LogCategory logCategory, String event, String... kv) {
        ru.ok.android.onelog.h_2.a_2 builder = startEvent(logCategory, event);
        if (kv != null) {
            // For example, 5 entries give 5 / 2 = 2 pairs, (0,1) and (2,3).
            for (int i = 0; i < kv.length / 2; i++) {
                builder.a(kv[i * 2 + 0], kv[i * 2 + 1]);
            }
        }
        return builder.b();
    }

    /**
     * Every event starts with the same fixed values 1, 1 and 0L. Only the category name and event
     * name vary.
     */
    public static ru.ok.android.onelog.h_2.a_2 startEvent(LogCategory logCategory, String event){
        return ru.ok.android.onelog.h_2.a()
                .a(logCategory.getName())
                .a(1)
                .b(event)
                .b(1)
                .a(0L);
    }

    /**
     * null becomes "null" and every space becomes an underscore, e.g. "new york" becomes
     * "new_york".
     */
    public static String normalizeValue(String value) {
        return value == null ? "null" : value.replaceAll(" ", "_");
    }

    public static void logError(LogCategory logCategory, String s) {
        String key = paramKey(logCategory);
        ru.ok.android.onelog.e_2.a(OneLog.startEvent(logCategory, "error").a(key, s).b());
    }

    public static void logAppEvent(String param) {
        logAppEventWithStatType(param, null);
    }

    /**
     * "stat_type" is added only when it is not null.
     */
    public static void logAppEventWithStatType(String param, String statType) {
        ru.ok.android.onelog.h_2.a_2 event = OneLog.startEvent(LogCategory.COLLECTOR, "app_event").a("param", param);
        if (statType != null) {
            event.a("stat_type", statType);
        }
        ru.ok.android.onelog.e_2.a(event.b());
    }

    public static void logUiClick(String s) {
        String key = paramKey(LogCategory.COLLECTOR);
        ru.ok.android.onelog.e_2.a(OneLog.startEvent(LogCategory.COLLECTOR, "ui_click").a(key, s).b());
    }

    public static void logUploadStart(String place) {
        ru.ok.android.onelog.e_2.a(OneLog.startEvent(LogCategory.COLLECTOR, "uploadStart").a("place", place).b());
    }

    public static void logUploadEnd(String status) {
        String key = paramKey(LogCategory.COLLECTOR);
        ru.ok.android.onelog.e_2.a(OneLog.startEvent(LogCategory.COLLECTOR, "uploadEnd").a(key, status).b());
    }

    /**
     * Feed events send their value under "target", all other categories under "param".
     */
    private static String paramKey(LogCategory logCategory) {
        return logCategory == LogCategory.COLLECTOR_FEEDS ? "target" : "param";
    }
}
