package ru.ok.api.video.model;

import android.text.TextUtils;

/**
 * Status of a video as the API sends it in "status" (names in upper case).
 */
public enum MovieStatus {
    OK,
    ONLINE,
    OFFLINE,
    CREATING,
    UPLOADING,
    PROCESSING,
    LIMITED_ACCESS,
    ERROR,
    CENSORED,
    BLOCKED,
    ON_MODERATION,
    COPYRIGHTS_RESTRICTED,
    UNAVAILABLE;

    /**
     * Null for an empty or unknown value.
     */
    public static MovieStatus fromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        for (MovieStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return null;
    }
}
