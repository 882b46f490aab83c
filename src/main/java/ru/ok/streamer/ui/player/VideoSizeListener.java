/*
 * Callback that receives a call controller's new video width and height.
 */
package ru.ok.streamer.ui.player;

import ru.ok.streamer.rtc.CallController;

public interface VideoSizeListener {

    void onVideoSizeChanged(CallController manager, int videoWidth, int videoHeight);
}
