// Stand-in for org.webrtc.VideoCodecInfo of google-webrtc (not served): the codec name.
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }
}
