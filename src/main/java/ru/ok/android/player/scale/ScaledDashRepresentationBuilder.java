/*
 * Parses DASH manifests like the library parser, except that every built Format has its bitrate
 * multiplied by a factor the ScaleFactorProvider computes from that representation's width, height
 * and codecs.
 */
package ru.ok.android.player.scale;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;

import java.util.List;

public class ScaledDashRepresentationBuilder extends DashManifestParser {

    private final ScaleFactorProvider scaleProvider;

    public ScaledDashRepresentationBuilder(final ScaleFactorProvider scaleProvider) {
        this.scaleProvider = scaleProvider;
    }

    @Override
    protected Format buildFormat(
            final String id,
            final String sampleMimeType,
            final int width,
            final int height,
            final float frameRate,
            final int audioChannels,
            final int audioSamplingRate,
            int bitrate,
            final String containerMimeType,
            final List<Descriptor> inbandEventStreams,
            final List<Descriptor> essentialProperties,
            final String codecs,
            final List<Descriptor> accessibilityDescriptor,
            final List<Descriptor> roleDescriptors) {
        // The compound assignment multiplies in float and casts back to int, truncating toward
        // zero: 1,000,000 with factor 0.75 gives 750,000, and 999,999 with factor 0.5 gives
        // 499,999.
        bitrate *= scaleProvider.getScaleFactor(width, height, codecs);
        return super.buildFormat(id, sampleMimeType, width, height, frameRate, audioChannels, audioSamplingRate, bitrate, containerMimeType, inbandEventStreams, essentialProperties, codecs, accessibilityDescriptor, roleDescriptors);
    }
}
