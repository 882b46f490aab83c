/*
 * Listens for player track changes and rebuilds a list of video qualities the device can show. On
 * each onTracksChanged it clears its state and finds the video renderer's track groups through the
 * DefaultTrackSelector's current mapping. It then adds one VideoQuality per format in the first
 * group whose pixel area fits under a limit fixed at construction.
 */
package ru.ok.android.player.quality;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import common.video.config.FeatureToggles;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.video.model.FrameSize;
import ru.ok.android.video.model.VideoQuality;
import ru.ok.android.player.util.PlayerUtils;

public class QualityOptionsCollector implements Player.Listener {
    private final String TAG = "QualitiesManager";
    private final List<VideoQuality> qualities = new ArrayList<>();
    private TrackGroupArray trackGroups;
    private int videoRendererIndex;
    private final int maxPixels;
    private final DefaultTrackSelector trackSelector;

    public QualityOptionsCollector(
            final Context context,
            final DefaultTrackSelector trackSelector
    ) {
        // With the surface size toggle on, the limit is the product of the two values from
        // getMaxSurfaceSize; otherwise it is the screen area.
        if (FeatureToggles.INSTANCE.isSurfaceSizeLimitEnabled()) {
            final Pair<Integer, Integer> size = PlayerUtils.getMaxSurfaceSize(context);
            this.maxPixels = size.getFirst() * size.getSecond();
        } else {
            this.maxPixels = PlayerUtils.getScreenArea(context);
        }

        this.trackSelector = trackSelector;
    }

    @Override
    public void onTracksChanged(final Tracks tracks) {
        // Reset first, so that when no mapping or no video renderer is found, the previous tracks'
        // groups and qualities do not remain.
        this.trackGroups = null;
        this.qualities.clear();

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        // If several video renderers have non-empty groups, the one with the highest index wins,
        // since each match overwrites the fields.
        for (int i = 0, n = mappedTrackInfo.getRendererCount(); i < n; i++) {
            final TrackGroupArray trackGroupArrayInRenderer = mappedTrackInfo.getTrackGroups(i);
            if (trackGroupArrayInRenderer.length != 0) {
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    this.videoRendererIndex = i;
                    this.trackGroups = trackGroupArrayInRenderer;
                }
            }
        }

        final TrackGroupArray trackGroupArray = this.trackGroups;
        if (trackGroupArray != null) {
            // Only the first track group of the video renderer is read.
            final TrackGroup trackGroup = trackGroupArray.get(0);
            if (trackGroup != null) {
                if (trackGroup.length != 0) {
                    for (int i = 0; i < trackGroup.length; i++) {
                        final Format format = trackGroup.getFormat(i);
                        // With maxPixels 2,073,600, a 1280x720 format (921,600) is kept and a
                        // 2560x1440 format (3,686,400) is skipped; formats for which getResolution
                        // returns null are skipped too.
                        if (format.width * format.height <= this.maxPixels) {

                            final FrameSize frameSize = PlayerUtils.getResolution(format);
                            if (frameSize != null) {
                                qualities.add(new VideoQuality(frameSize, format.bitrate, format.frameRate));
                            }
                        }
                    }
                }
            }
        }
    }
}
