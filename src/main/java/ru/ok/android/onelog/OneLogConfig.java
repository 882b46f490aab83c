package ru.ok.android.onelog;

final class OneLogConfig {
    /** Verbose logcat output of appends and grabs; set from {@link OneLog#debug} at init. */
    static volatile boolean DEBUG;

    /** A collector's file is uploaded once it grows past this size... */
    static final long UPLOAD_SIZE = 32 * 1024;
    /** ...or this long after its first pending event. */
    static final long UPLOAD_DELAY_MS = 60_000;

    private OneLogConfig() {
    }
}
