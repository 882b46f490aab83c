/*
 * Reads feature switches and tuning values from PMS settings, each with a hard-coded default used
 * when the setting is absent. Most methods resolve settings through PMS.from(context) or the
 * static PMS getters; getRetryOnSilenceDelay instead reads from the PMS instance it is given. The
 * three RTC switches are also gated on the device's SDK level, and isAnyRtcEnabled combines them.
 */
package ru.ok.streamer.app.pms;

import android.content.Context;
import android.os.Build;

public class FeatureFlags {

    /**
     * Ignores its context and returns false in every case, so no caller is ever told the feature
     * is disabled by this check.
     */
    public static boolean isAlwaysDisabled(Context context) {
        return false;
    }

    public static boolean isOpenSlForced(Context context) {
        // The default is true, so OpenSL stays forced unless the setting explicitly turns it off.
        return PMS.from(context).getBooleanValue("presidentcall.opensl.force", true);
    }

    public static int getDonateMessageMaxLines() {
        return PMS.getInt("donate.message.max.lines", 3);
    }

    public static boolean isDonateEnabled() {
        return PMS.getBoolean("donate.enabled", false);
    }

    public static boolean isStreamShareEnabled() {
        return PMS.getBoolean("stream.share.enabled", true);
    }

    /**
     * Reads from the PMS instance the caller passes in rather than one looked up from a context.
     * The default is 120000.
     */
    public static int getRetryOnSilenceDelay(PMS pms) {
        return pms.getIntValue("chat.retryOnSilenceDelay", 120000);
    }

    public static int getDonateMessageMaxLength() {
        return PMS.getInt("donate.message.max.length", 200);
    }

    public static String getDonateSoundFileUrl() {
        return PMS.getString("donate.sound.file.url", null);
    }

    public static boolean isRtcPlayerEnabled(Context context) {
        // The SDK check is evaluated first and short-circuits, so below KITKAT_WATCH the setting
        // is never read and the result is false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) && PMS.from(context).getBooleanValue("rtc.player", false);
    }

    public static boolean isSwitchingPlayerEnabled(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) && PMS.from(context).getBooleanValue("switchingplayer.enabled", false);
    }

    public static int getKeepRtcDuration(Context context) {
        return PMS.from(context).getIntValue("switchingplayer.keeprtc.duration", 120000);
    }

    public static boolean isRtcStreamCallEnabled(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) && PMS.from(context).getBooleanValue("rtc.stream_call.enabled", false);
    }

    public static boolean isDonateTargetEnabled(Context context) {
        return  PMS.from(context).getBooleanValue("donates.createTarget.enabled", false);
    }

    /**
     * Every flag it combines carries the same SDK gate, so this is always false below
     * KITKAT_WATCH.
     */
    public static boolean isAnyRtcEnabled(Context context) {
        return isRtcStreamCallEnabled(context) || isSwitchingPlayerEnabled(context) || isRtcPlayerEnabled(context);
    }
}
