// Stand-in for org.webrtc.VideoSink of google-webrtc (not served).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
