/*
 * Declares one callback that reports a CallController stream size change, with a volume and a
 * track id.
 */
package ru.ok.streamer.ui.player;

import ru.ok.streamer.rtc.CallController;

public interface RtcStreamListener {

    void onStreamSizeChanged(CallController callController, int volume, int trackId);
}
