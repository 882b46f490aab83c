/*
 * Single-method callback that delivers a call state together with a width and height.
 */
package ru.ok.streamer.ui.player;

import ru.ok.streamer.chat.message.WebRtcCall.CallState;

public interface StateListener {

    void onStateChanged(CallState callState, int width, int height);

}
