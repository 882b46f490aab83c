package ru.ok.media;

/**
 * Process-wide settings of the media (encoder/publisher) code: the client tag and app version
 * sent with streams, and the debug switch. MainApplication sets them once at start.
 */
public final class EncoderConfig {

    public static volatile String clientTag;

    public static volatile int versionCode;

    public static volatile boolean debug;

    private EncoderConfig() {
    }
}
