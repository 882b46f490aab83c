/*
 * Narrows ExoPlayer's adaptive video track selection so that formats whose pixel area exceeds a
 * limit are excluded before the first track choice. The Factory reads the limit once from
 * PlayerUtils.getScreenArea and gives it to every selection it creates. On its first
 * updateSelectedTrack call, each selection excludes the oversized formats and then hands control
 * to AdaptiveTrackSelection, which chooses among the formats left.
 */
package ru.ok.android.player.quality;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.List;

import ru.ok.android.player.util.PlayerUtils;

public class QualityAdaptiveTrackSelection extends AdaptiveTrackSelection {

    /**
     * Set on the first updateSelectedTrack call, so the exclusion pass runs once per selection
     * instance.
     */
    private boolean adjusted;
    private final int maxResolution;
    private boolean pendingAdjust = false;

    public static final class Factory implements ExoTrackSelection.Factory {
        private final int maxResolution;

        public Factory(final Context context) {
            maxResolution = PlayerUtils.getScreenArea(context);
        }

        @Override
        public ExoTrackSelection[] createTrackSelections(
                final ExoTrackSelection.Definition[] definitions,
                final BandwidthMeter bandwidthMeter,
                final MediaSource.MediaPeriodId eventDispatcher,
                final Timeline timeline
        ) {
            // Null definitions leave null entries, keeping indexes aligned with definitions.
            final QualityAdaptiveTrackSelection[] selections = new QualityAdaptiveTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                final ExoTrackSelection.Definition definition = definitions[i];
                if (definition != null) {
                    selections[i] = new QualityAdaptiveTrackSelection(definition.group, definition.tracks, maxResolution, bandwidthMeter);
                }
            }
            return selections;
        }
    }

    @Override
    public void updateSelectedTrack(
            final long playbackPositionUs,
            final long bufferedDurationUs,
            final long availableDurationUs,
            final List<? extends MediaChunk> queue,
            final MediaChunkIterator[] mediaChunkIterators
    ) {
        // The exclusion runs before super.updateSelectedTrack so the base class never picks an
        // oversized format on its first decision.
        if (!adjusted) {
            adjusted = true;
            disableHigherFormats();
        }
        super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
    }

    private QualityAdaptiveTrackSelection(
            final TrackGroup group,
            final int[] tracks,
            final int maxResolution,
            final BandwidthMeter bandwidthMeter
    ) {
        super(group, tracks, bandwidthMeter);
        this.maxResolution = maxResolution;
    }

    private void disableHigherFormats() {
        int disabled = 0;
        int formatCount = length();

        for (int i = 0; i < formatCount; i++) {
            final Format format = getFormat(i);
            // A limit of zero or less turns the pass off: the loop stops on its first iteration
            // and nothing is excluded.
            if (maxResolution <= 0) break;

            // Area is compared, not each side. With a 2,073,600 limit, a 1920x1080 format
            // (2,073,600) stays and a 2560x1440 format (3,686,400) is excluded.
            final boolean higher = format.width * format.height > maxResolution;
            if (higher) {
                excludeTrack(i, Long.MAX_VALUE);
                disabled++;

                // keep at least one format enabled
                if (formatCount - disabled == 1) {
                    // With three formats all over the limit, indexes 0 and 1 are excluded and the
                    // remaining count drops to 1, so the loop stops; index 2 stays selectable and
                    // is not logged.
                    break;
                }
            }
            Log.d("ExoAdaptiveSelection", (higher ? "disable" : "enable") + " format " + format.toString() + " maxResolution " + maxResolution);
        }
    }
}
