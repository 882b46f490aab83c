/*
 * Static helpers that record UI clicks as OneLog events: ui_click with param and place, feed
 * clicks to the feeds collector, and ui_category_click. ClickParam lists the named click targets,
 * and each constant's name becomes the logged param.
 */
package ru.ok.streamer.stats;

import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.OneLog.LogCategory;

public final class ClickStats {

    /**
     * A null source logs a null place instead of failing; a non-null source is logged by its
     * string form.
     */
    public static void logClick(LogCategory logCategory, ClickParam param, VideoSource videoSource) {
        logClick(logCategory, param, videoSource == null ? null : videoSource.toString());
    }

    /**
     * param must be non-null, since its toString is called; place may be null.
     */
    public static void logClick(LogCategory logCategory, ClickParam param, String place) {
        ru.ok.streamer.stats.OneLog.logEvent(logCategory, "ui_click", "param", param.toString(), "place", place);
    }

    public static void logClick(LogCategory logCategory, String param, VideoSource videoSource) {
        ru.ok.streamer.stats.OneLog.logEvent(logCategory, "ui_click", "param", param, "place", videoSource == null?null:videoSource.toString());
    }

    public static void logFeedClick(String target, String feedStatInfo, String videoId) {
        // Goes to COLLECTOR_FEEDS with location fixed to main; the clicked item's id is logged
        // under targetId.
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR_FEEDS, "click", "location", "main", "target", target, "feed_stat_info", feedStatInfo, "targetId", videoId);
    }
    
    public static void logCategoryClick(LogCategory logCategory, ClickParam param) {
        ru.ok.streamer.stats.OneLog.logEvent(logCategory, "ui_category_click", "param", param.toString());
    }

    /**
     * Constant names are sent as they are, so renaming a constant changes the logged value.
     */
    public static enum ClickParam {
        flashlight_on,
        flashlight_off,
        beauty_on,
        beauty_off,
        block_comments,
        unblock_comments,
        show_controls,
        hide_controls,
        block_user,
        delete_comment,
        unblock_user,
        open_user_profile_small,
        open_user_profile_full,
        open_group_profile_full,
        top,
        map,
        place,
        live,
        subscriptions,
        myProfile,
        search,
        notification,
        notification_feedback,
        privacy,
        top_all,
        promo_info,
        promo_timer,
        promo_create,
        swipe_next,
        swipe_prev,
        swipe_show_controls,
        swipe_hide_controls,
        feedback_comment,
        feed,
        feedback,
        show_mini_player,
        delete_video,
        donate_1_clicked,
        donate_2_clicked,
        donate_3_clicked,
        donates_full_open,
        categories
        ;

    }
}
