/*
 * Reads feature flags and limits from PMS settings, each passing its own default value. Some
 * getters read through PMS.from(context), others through static PMS methods, and
 * getRetryOnSilenceDelay takes a PMS instance directly. Several flags also require Android API
 * level KITKAT_WATCH or newer, so on older devices they are false whatever the setting says.
 */
package ru.ok.streamer.app.pms;

import android.content.Context;
import android.os.Build;

public class PmsFlags {

    public static boolean isStreamCallEnabled(Context context) {
        // The API level test comes first, so below KITKAT_WATCH the setting is never read and the
        // result is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && PMS.from(context).getBooleanValue("rtc.stream_call.enabled", false);
    }

    public static boolean isLegacyCallDisabled(Context context) {
        return false;
    }

    public static boolean isPresidentCallOpenSlForced(Context context) {
        // Defaults to true, unlike the other boolean flags read through PMS.from(context).
        return PMS.from(context).getBooleanValue("presidentcall.opensl.force", true);
    }

    public static boolean isShareEnabled() {
        return PMS.getBoolean("stream.share.enabled", true);
    }

    public static boolean isDonateEnabled() {
        return PMS.getBoolean("donate.enabled", false);
    }

    public static int getDonateMaxLength() {
        return PMS.getInt("donate.message.max.length", 200);
    }

    public static int getDonateMaxLines() {
        return PMS.getInt("donate.message.max.lines", 3);
    }

    public static String getDonateSoundUrl() {
        return PMS.getString("donate.sound.file.url", null);
    }

    public static boolean isDonatesCreateTargetEnabled(Context context) {
        return PMS.from(context).getBooleanValue("donates.createTarget.enabled", false);
    }

    public static boolean isRtcPlayerEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                && PMS.from(context).getBooleanValue("rtc.player", false);
    }

    public static boolean isSwitchingPlayerEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                && PMS.from(context).getBooleanValue("switchingplayer.enabled", false);
    }

    public static int getSwitchingKeepRtcDuration(Context context) {
        return PMS.from(context).getIntValue("switchingplayer.keeprtc.duration", 120000);
    }

    public static int getRetryOnSilenceDelay(PMS pms) {
        // 2 * 60 * 1000 is 120000, the same default as getSwitchingKeepRtcDuration.
        return pms.getIntValue("chat.retryOnSilenceDelay", 2 * 60 * 1000);
    }

    public static boolean isAnyStreamFeatureEnabled(Context context) {
        // Each of the three flags already includes the API level test, so this is false on any
        // device below KITKAT_WATCH.
        return isStreamCallEnabled(context) || isSwitchingPlayerEnabled(context) || isRtcPlayerEnabled(context);
    }

    /**
     * Voice mode streams the microphone only and keeps the call audio off the speaker.
     */
    public static boolean isVoiceMode(Context context) {
        return PMS.from(context).getBooleanValue("stream.voice_mode.enabled", false);
    }
}
