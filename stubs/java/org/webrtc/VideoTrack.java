// Stand-in for org.webrtc.VideoTrack of google-webrtc (not served): takes sinks; no frames arrive
// without the native library.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
