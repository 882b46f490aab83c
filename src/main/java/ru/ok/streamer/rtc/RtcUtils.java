package ru.ok.streamer.rtc;

import org.webrtc.EglBase;

/**
 * Helpers for handing the shared EGL context to renderers.
 */
public final class RtcUtils {
    private RtcUtils() {
    }

    /**
     * The context renderers initialise with; null when there is no EGL base.
     */
    public static EglBase.Context toEglContext(EglBase eglBase) {
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }

    public static EglBase.Context getEglContext(EglBase eglBase) {
        return toEglContext(eglBase);
    }
}
