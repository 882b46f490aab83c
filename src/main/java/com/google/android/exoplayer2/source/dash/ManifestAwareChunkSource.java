/*
 * ChunkSource that can also be handed a new track selection, or a new manifest with its period
 * index; the nested factory builds such sources from the manifest, period, adaptation sets and
 * selection.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

public interface ManifestAwareChunkSource extends ChunkSource {

    void setTrackSelection(ExoTrackSelection trackSelection);

    void updateManifest(DashManifest newManifest, int newPeriodIndex);


    /**
     * CachedDashChunkSource.DashChunkSourceFactory implements this, creating a
     * CachedDashChunkSource with a new data source on each call.
     */
    interface ChunkSourceFactory {

        ManifestAwareChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest, BaseUrlExclusionList baseUrlExclusionList, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int type, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack, List<Format> closedCaptionFormats, PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler, TransferListener transferListener);

    }

}
