// Stand-in for org.webrtc.VideoTrack of google-webrtc (not served): keeps its sinks; no frames
// arrive without the native library.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    public VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    public boolean hasSink(VideoSink sink) {
        return sinks.contains(sink);
    }
}
