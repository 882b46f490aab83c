/*
 * Lists video feed kinds with the string each sends to the API. OK_LIVE, PINED and
 * UNCONFIRMED_PINED send names that differ from the constant, and ALL carries null.
 */
package ru.ok.a.p.video;

public enum VideoFeedType {
    UPLOADED("UPLOADED"),
    LIKED("LIKED"),
    FROM_TOPICS("FROM_TOPICS"),
    HISTORY("HISTORY"),
    LIVE_APP("LIVE_APP"),
    LIVE_SUB("LIVE_SUB"),
    PURCHASED("PURCHASED"),
    WATCH_LATER("WATCH_LATER"),
    NEW("NEW"),
    OK_LIVE("LIVE_TV_APP"),
    PINED("PINS"),
    UNCONFIRMED_PINED("PINS_UNCONFIRMED"),
    LIVE_CALL_FREE("LIVE_CALL_FREE"),
    ALL(null);

    public final String apiName;

    VideoFeedType(String name) {
        this.apiName = name;
    }
}
