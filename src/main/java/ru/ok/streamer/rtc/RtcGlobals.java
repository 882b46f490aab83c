package ru.ok.streamer.rtc;

import org.webrtc.EglBase;

/**
 * The WebRTC objects shared by every session of one PeerConnectionHolder: the EGL context the
 * codecs and the renderers share.
 */
public class RtcGlobals {
    private final EglBase eglBase;

    private RtcGlobals(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public static RtcGlobals create() {
        return new RtcGlobals(EglBase.create());
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    public void release() {
        eglBase.release();
    }
}
