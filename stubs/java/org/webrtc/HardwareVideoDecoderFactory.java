// Stand-in for org.webrtc.HardwareVideoDecoderFactory of google-webrtc (not served): lists the
// device's MediaCodec video decoders (H264, VP8, VP9) as the supported codecs.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    private static final String[][] TYPES = {{"H264", "video/avc"}, {"VP8", "video/x-vnd.on2.vp8"}, {"VP9", "video/x-vnd.on2.vp9"}};

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> out = new ArrayList<>();
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (String[] type : TYPES) {
            for (MediaCodecInfo info : infos) {
                // Any decoder of the MIME type counts, software ones too; the library keeps only
                // known hardware decoders with a usable color format.
                if (!info.isEncoder() && supports(info, type[1])) {
                    out.add(new VideoCodecInfo(type[0]));
                    break;
                }
            }
        }
        return out.toArray(new VideoCodecInfo[0]);
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String t : info.getSupportedTypes()) {
            if (t.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }
}
