/*
 * Builds collector-category log items for stream and login lifecycle events. Each public factory
 * starts an event through OneLog.startEvent with a fixed type name, attaches custom fields such as
 * user, video, error or param, and returns the built item. Nothing is logged here, so callers must
 * pass the item to a logger themselves.
 */
package ru.ok.streamer.analytics;

import ru.ok.android.onelog.OneLogItem;
import ru.ok.streamer.stats.OneLog;

public class StreamAnalytics {
    /**
     * Shared by the factories that record only a user id; buildVideoEvent below does the same with
     * the video field.
     */
    private static OneLogItem buildUserEvent(String type, String userId) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, type);
        builder.setCustom("user", userId);
        return builder.build();
    }

    private static OneLogItem buildVideoEvent(String type, String videoId) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, type);
        builder.setCustom("video", videoId);
        return builder.build();
    }

    public static OneLogItem streamLoaded(String userId) {
        return buildUserEvent("stream_loaded", userId);
    }

    public static OneLogItem streamInited(String videoId) {
        return buildVideoEvent("stream_inited", videoId);
    }

    /**
     * Records the video id and, when a comments video id is given, sets param to
     * commentator_video.
     */
    public static OneLogItem streamBegin(String videoId, String commentsVideoId) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "stream_begin");
        builder.setCustom("video", videoId);
        // Only the presence of a comments video id is recorded, never its value, so every
        // commentator stream logs the same param.
        if (commentsVideoId != null) {
            builder.setCustom("param", "commentator_video");
        }
        return builder.build();
    }

    public static OneLogItem streamError(String error) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "stream_error");
        builder.setCustom("error", error);
        return builder.build();
    }

    public static OneLogItem loginError(String error, String userId) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "login_error");
        // The error is lower-cased, so "Timeout" and "TIMEOUT" give the same param. A null error
        // throws NullPointerException here.
        builder.setCustom("param", error.toLowerCase());
        return builder.build();
    }

    public static OneLogItem loginStart(String type) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "login_start");
        builder.setCustom("param", type);
        return builder.build();
    }

    public static OneLogItem streamEnd(String userId) {
        OneLogItem.Builder builder = OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "stream_end");
        builder.setCustom("user", userId);
        return builder.build();
    }

}
