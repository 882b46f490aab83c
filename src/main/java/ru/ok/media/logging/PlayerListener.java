package ru.ok.media.logging;

/**
 * Where a media player writes its log lines and statistics events.
 */
public interface PlayerListener {
    void logStat(String event, String statType, String param);

    /** Network description sent with the statistics, e.g. "LTE.operator" or "WIFI". */
    String getNetworkName();

    boolean isDetailedLogEnabled();

    void log(String line);
}
