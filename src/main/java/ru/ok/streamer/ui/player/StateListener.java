package ru.ok.streamer.ui.player;

import core.base.app.calls.CallState;

public interface StateListener {

    /**
     * Reports a new call state together with a width and height.
     */
    void onStateChanged(CallState callState, int width, int height);

}
