/*
 * Video renderer that keeps ExoPlayer's MediaCodec decoding but overrides supportsFormat to decide
 * how well a format is supported. The method rejects non-video MIME types, works out whether a
 * secure decoder is needed from the DRM data, asks the selector for decoders (falling back to
 * non-secure ones), and checks DRM support. It then judges the first decoder with
 * isFormatSupported and queries getAllowedDecoderInfos for tunneling. isFormatSupported compares
 * the MIME type derived from the format's codecs string and its profile and level with the
 * decoder's capabilities, and every rejection is written to the debug log through logNoSupport.
 */
package ru.ok.android.player.renderer.video;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.Collections;
import java.util.List;

public class CodecVideoRenderer extends MediaCodecVideoRenderer {

    public CodecVideoRenderer(final Context context,
                              final long allowedVideoJoiningTimeMs,
                              final Handler eventHandler,
                              final VideoRendererEventListener eventListener) {
        // Uses the default codec selector, disables decoder fallback and asks for dropped-frame
        // reports every 50 frames.
        super(context,
              MediaCodecSelector.DEFAULT,
              allowedVideoJoiningTimeMs,
              false,
              eventHandler,
              eventListener,
              50);
    }

    @Override
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        final String mimeType = format.sampleMimeType;

        if (!MimeTypes.isVideo(mimeType)) {
            // Audio and text formats stop here, before any decoder query.
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }

        final DrmInitData drmInitData = format.drmInitData;
        boolean requiresSecureDecryption = false;
        // Any non-null DRM data makes this true, since the loop only ORs further values into a
        // flag that already starts as true.
        if (drmInitData != null) {
            requiresSecureDecryption = true;
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                requiresSecureDecryption |= drmInitData.get(i).hasData();
            }
        }

        List<MediaCodecInfo> decoderInfos = mediaCodecSelector
                .getDecoderInfos(mimeType, requiresSecureDecryption, false);

        // When no secure decoder exists the non-secure ones are tried, so an encrypted stream can
        // still be reported with a decoder.
        if (requiresSecureDecryption && decoderInfos.isEmpty()) {
            decoderInfos = mediaCodecSelector
                    .getDecoderInfos(mimeType, /* requiresSecureDecoder= */ false, false);
        }
        if (decoderInfos.isEmpty()) {
            // An empty list means the video MIME type is known but no decoder on the device
            // handles it.
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        }

        // DRM passes when there is no DRM data, when the format uses framework crypto, or when it
        // declares no crypto type and the base class's supportsFormatDrm accepts it.
        boolean supportsFormatDrm =
                drmInitData == null
                        || format.cryptoType == C.CRYPTO_TYPE_FRAMEWORK
                        || (format.cryptoType == C.CRYPTO_TYPE_NONE
                        && supportsFormatDrm(format));
        if (!supportsFormatDrm) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        }

        // Only the first decoder in the selector's order decides format and adaptive support.
        MediaCodecInfo decoderInfo = decoderInfos.get(0);
        boolean isFormatSupported = isFormatSupported(decoderInfo, format);
        if (!supportsFormatDrm(format)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        }

        int tunnelingSupport = RendererCapabilities.TUNNELING_NOT_SUPPORTED;
        // Tunneling is checked only for supported formats and needs the first tunneling decoder to
        // support the format and seamless adaptation.
        if (isFormatSupported) {
            List<MediaCodecInfo> tunnelingDecoderInfos =
                    getAllowedDecoderInfos(
                            mediaCodecSelector,
                            format,
                            requiresSecureDecryption,
                            /* requiresTunnelingDecoder= */ true);
            if (!tunnelingDecoderInfos.isEmpty()) {
                MediaCodecInfo tunnelingDecoderInfo = tunnelingDecoderInfos.get(0);
                if (tunnelingDecoderInfo.isFormatSupported(format)
                        && tunnelingDecoderInfo.isSeamlessAdaptationSupported(format)) {
                    tunnelingSupport = RendererCapabilities.TUNNELING_SUPPORTED;
                }
            }
        }

        // The size checks only log; they do not change the reported support
        if (isFormatSupported(decoderInfo, format)) {
            if (format.width > 0 && format.height > 0) {
                if (Util.SDK_INT >= 21) {
                    decoderInfo.isVideoSizeAndRateSupportedV21(format.width, format.height, format.frameRate);
                } else {
                    // Before API 21 the whole frame area is compared with the largest H.264 frame
                    // the device can decode; 1920x1080 is 2,073,600 pixels.
                    final boolean fitsLegacyFrameSize = format.width * format.height <= MediaCodecUtil.maxH264DecodableFrameSize();
                    if (!fitsLegacyFrameSize) {
                        Log.d("MediaCodecInfo", "FalseCheck [legacyFrameSize, " + format.width + "x" + format.height
                                        + "] [" + Util.DEVICE_DEBUG_INFO + "]");
                    }
                }
            }
        }

        // An unsupported profile or MIME mismatch is reported as exceeding capabilities, not as
        // unsupported, so the track can still be chosen.
        final int formatSupport = isFormatSupported ? C.FORMAT_HANDLED : C.FORMAT_EXCEEDS_CAPABILITIES;
        final int adaptiveSupport = decoderInfo.isSeamlessAdaptationSupported(format) ? RendererCapabilities.ADAPTIVE_SEAMLESS : RendererCapabilities.ADAPTIVE_NOT_SEAMLESS;

        // Packs format, adaptive and tunneling support into the single int that ExoPlayer's
        // renderer capabilities expect.
        return RendererCapabilities.create(formatSupport, adaptiveSupport, tunnelingSupport);
    }

    /**
     * Returns decoders for the format's MIME type sorted by how well they support the format, and
     * an empty list when the MIME type is null. For Dolby Vision the plain HEVC or AVC decoders
     * are appended after the sorted ones.
     */
    private static List<MediaCodecInfo> getAllowedDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format,
                                                          boolean requiresSecureDecoder,
                                                          boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        final String mimeType = format.sampleMimeType;
        if (mimeType == null) {
            return Collections.emptyList();
        }

        final List<MediaCodecInfo> decoderInfos = mediaCodecSelector
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        final List<MediaCodecInfo> allowedDecoderInfos = MediaCodecUtil.getDecoderInfosSortedByFormatSupport(decoderInfos, format);
        // Fallback to primary decoders for Dolby vision when no secondary decoder is available.
        if ("video/dolby-vision".equals(mimeType)) {
            final Pair<Integer, Integer> codecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(format);
            if (codecProfileAndLevel != null) {
                final int profile = codecProfileAndLevel.first;
                // DvheDtr and DvheSt streams carry an HEVC base layer and DvavSe an AVC one, so
                // those decoders are added as lower-priority fallbacks.
                if (profile == CodecProfileLevel.DolbyVisionProfileDvheDtr
                            || profile == CodecProfileLevel.DolbyVisionProfileDvheSt) {
                    allowedDecoderInfos.addAll(
                            mediaCodecSelector.getDecoderInfos("video/hevc", requiresSecureDecoder, requiresTunnelingDecoder));
                } else if (profile == CodecProfileLevel.DolbyVisionProfileDvavSe) {
                    allowedDecoderInfos.addAll(
                            mediaCodecSelector.getDecoderInfos("video/avc", requiresSecureDecoder, requiresTunnelingDecoder));
                }
            }
        }
        // Callers get a read-only view and cannot change the list.
        return Collections.unmodifiableList(allowedDecoderInfos);
    }
    /**
     * True when the format or the decoder's MIME type is null, or when no video MIME type can be
     * derived from the codecs string. False when the derived MIME type differs from the decoder's.
     * Otherwise the profile and level decide, except that AVC always passes.
     */
    private static boolean isFormatSupported(MediaCodecInfo decoderInfo, Format format) {
        final String codecMimeType = decoderInfo.mimeType;
        if (format != null && codecMimeType != null) {
            // Maps the codecs string to a MIME type, for example "avc1.640028" to "video/avc".
            final String mimeType = MimeTypes.getVideoMediaMimeType(format.codecs);
            if (mimeType == null) {
                return true;
            } else if (!codecMimeType.equals(mimeType)) {
                logNoSupport(decoderInfo, "codec.mime "
                                                  + format.codecs + ", " + mimeType);
                return false;
            } else {
                final Pair<Integer, Integer> codecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(format);
                if (codecProfileAndLevel == null) {
                    return true;
                } else {
                    final boolean support = isProfileLevelSupported(decoderInfo, format.codecs, mimeType, codecProfileAndLevel);
                    // For AVC a failed profile-level check is still logged but does not reject the
                    // format.
                    return "video/avc".equals(mimeType) ? true : support;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * mimeType receives the format's codecs string from the caller and, like normalizedMimeType,
     * is used only in the log message.
     */
    private static boolean isProfileLevelSupported(MediaCodecInfo decoderInfo, String mimeType, String normalizedMimeType, Pair<Integer, Integer> codecProfileAndLevel) {
        final CodecProfileLevel[] profileLevels = decoderInfo.getProfileLevels();

        for (CodecProfileLevel capabilities : profileLevels) {
            // The profile must match exactly, while any decoder level at or above the request is
            // enough; AVCLevel42 (0x2000) covers a request for AVCLevel4 (0x800).
            if (capabilities.profile == (codecProfileAndLevel.first).intValue()
                        && capabilities.level >= (codecProfileAndLevel.second).intValue()) {
                return true;
            }
        }

        logNoSupport(decoderInfo, "codec.profileLevel, " + mimeType + ", " + normalizedMimeType);
        return false;
    }

    /**
     * Writes decoder name, decoder MIME type and device info to the debug log with the given
     * reason.
     */
    private static void logNoSupport(MediaCodecInfo decoderInfo, String message) {
        Log.d("MediaCodecInfo", "NoSupport [" + message + "] [" + decoderInfo.name + ", " + decoderInfo.mimeType + "] [" + Util.DEVICE_DEBUG_INFO + "]");
    }
}
