// Stand-in for org.webrtc.audio.WebRtcAudioTrack of google-webrtc (not served): keeps the stream
// type the next playout track is opened on.
package org.webrtc.audio;

import android.media.AudioManager;

public class WebRtcAudioTrack {
    private static volatile int streamType = AudioManager.STREAM_VOICE_CALL;

    public static void setAudioStreamType(int type) {
        streamType = type;
    }

    public static int getAudioStreamType() {
        return streamType;
    }
}
