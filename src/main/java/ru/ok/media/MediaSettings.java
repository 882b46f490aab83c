package ru.ok.media;

/**
 * Integer settings of the media code (buffer sizes, timeouts), read from wherever the app keeps
 * them; def is returned for a key that is not set.
 */
public abstract class MediaSettings {
    public abstract int getInt(String key, int def);
}
