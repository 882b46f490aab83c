/*
 * Logs subscribe and unsubscribe events for users and video channels under the cid field. Ids are
 * prefixed before logging, w for a user and v for a video channel, so both kinds share one field
 * without colliding.
 */
package ru.ok.streamer.stats;

import android.text.TextUtils;

import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.videostats.VideoEventType;

public class SubscriptionStats {

    public static void logSubscribeUser(String userId) {
        logChannelAction(VideoEventType.subscribe, userChannelId(userId));
    }

    public static void logUnsubscribeUser(String userId) {
        logChannelAction(VideoEventType.unsubscribe, userChannelId(userId));
    }

    public static void logSubscribeChannel(String channelId) {
        logChannelAction(VideoEventType.subscribe, videoChannelId(channelId));
    }

    public static void logUnsubscribeChannel(String channelId) {
        logChannelAction(VideoEventType.unsubscribe, videoChannelId(channelId));
    }

    /**
     * The event name is the VideoEventType's string form; an empty id throws IllegalStateException
     * instead of logging.
     */
    private static void logChannelAction(VideoEventType type, String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalStateException("TextUtils.isEmpty(channelId)");
        }

        ru.ok.android.onelog.OneLogItem.Builder builder = OneLog.startEvent(LogCategory.COLLECTOR, type.toString()).setCustom("cid", channelId);
        ru.ok.android.onelog.OneLog.log(builder.build());
    }

    /**
     * For example user 123 becomes w123, and a null id gives the text wnull.
     */
    public static String userChannelId(String userId) {
        return "w" + userId;
    }

    public static String videoChannelId(String videoId) {
        return "v" + videoId;
    }
}
