// Stand-in for org.webrtc.DefaultVideoEncoderFactory of google-webrtc (not served): VP8 always,
// H264 when asked for the high profile.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return enableH264HighProfile
                ? new VideoCodecInfo[]{new VideoCodecInfo("VP8"), new VideoCodecInfo("H264")}
                : new VideoCodecInfo[]{new VideoCodecInfo("VP8")};
    }
}
