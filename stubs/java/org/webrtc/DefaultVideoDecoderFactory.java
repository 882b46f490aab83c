// Stand-in for org.webrtc.DefaultVideoDecoderFactory of google-webrtc (not served): the hardware
// decoders plus the software VP8 one.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only software VP8 is added; the library's default factory can also add software VP9.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final HardwareVideoDecoderFactory hardware;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        hardware = new HardwareVideoDecoderFactory(eglContext);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> out = new ArrayList<>(Arrays.asList(hardware.getSupportedCodecs()));
        for (VideoCodecInfo info : out) {
            if ("VP8".equals(info.name)) {
                return out.toArray(new VideoCodecInfo[0]);
            }
        }
        out.add(new VideoCodecInfo("VP8"));
        return out.toArray(new VideoCodecInfo[0]);
    }
}
