// Stand-in for org.webrtc.VideoDecoderFactory of google-webrtc (not served).
package org.webrtc;

public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
