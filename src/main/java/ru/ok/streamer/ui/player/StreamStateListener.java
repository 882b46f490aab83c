/*
 * Callback that receives an RtcCall together with its previous and new integer state.
 */
package ru.ok.streamer.ui.player;

import ru.ok.streamer.rtc.RtcCall;

public interface StreamStateListener {
    void onStreamState(RtcCall streamInfo, int oldState, int newState);
}
