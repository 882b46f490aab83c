// Stand-in for org.webrtc.VideoEncoderFactory of google-webrtc (not served).
package org.webrtc;

public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
