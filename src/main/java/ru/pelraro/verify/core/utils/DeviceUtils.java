/*
 * Static helpers that read device facts from Android (ANDROID_ID, build fingerprint, screen size
 * class, app uid, files directory), hash text, and turn locales into "ll" or "ll_CC" text and
 * back.
 */
package ru.pelraro.verify.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Device and app facts the verification library sends or stores.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Hex SHA-256 of the text; null and "" give "".
     */
    public static String hash(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            // SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes each signed byte non-negative, so -1 prints as "ff"
                // rather than "ffffffff".
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static File getDataDirectory(Context context) {
        return context.getFilesDir();
    }

    public static boolean isTablet(Context context) {
        // The mask isolates the size class, and both LARGE and XLARGE pass the check, since XLARGE
        // is the larger value.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * Reads "ll" or "ll_CC" as written by localeToString.
     */
    public static Locale parseLocale(String value) {
        // With a limit of 2 only the first underscore splits: "en_US" gives en and US, "pt" gives
        // pt, and "a_b_c" gives a and "b_c"; a null value throws.
        String[] parts = value.split("_", 2);
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static String localeToString(Locale locale) {
        // Locale("en", "US") gives "en_US" and a locale without a country gives "en"; any variant
        // is dropped, so parseLocale does not restore it.
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * The application's uid, which identifies the installed app on this device.
     */
    public static int getApplicationId(Context context) {
        return context.getApplicationInfo().uid;
    }
}
