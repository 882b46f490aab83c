package ru.ok.streamer.ui.player;

import app.rtc.CallManager;

/**
 * Receives the video width and height reported by the given manager.
 */
public interface VideoSizeListener {

    void onVideoSizeChanged(CallManager manager, int videoWidth, int videoHeight);
}
