// Stand-in for org.webrtc.audio.WebRtcAudioTrack of google-webrtc (not served): no playout track
// is opened, so the stream type the app sets goes unused.
package org.webrtc.audio;

public class WebRtcAudioTrack {
    public static void setAudioStreamType(int type) {
    }
}
