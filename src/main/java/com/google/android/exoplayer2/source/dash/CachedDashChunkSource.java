/*
 * Chooses the next chunk for a DASH track, preferring a representation whose data the cache
 * already holds and otherwise falling back to DefaultDashChunkSource. getNextChunk keeps the
 * holders whose base URL is cached and sorts them by descending bitrate. It then picks a holder
 * whose current segment is cached, or else one without a segment index, and maps it to a track
 * selection format with the same width and height. For that holder it emits an initialization
 * chunk while init or index data is missing, and after that a media chunk. onChunkLoadError sets
 * reachedEnd on a 404 past the last segment of a static manifest, and getNextChunk reads that flag
 * to end the stream.
 */
package com.google.android.exoplayer2.source.dash;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.InitializationChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * A {@link DefaultDashChunkSource} that prefers representations whose data is already in the cache.
 */
public final class CachedDashChunkSource extends DefaultDashChunkSource {

  /**
   * Builds one CachedDashChunkSource per call, with every source it makes sharing this cache and
   * segment limit.
   */
  public static final class DashChunkSourceFactory implements ManifestAwareChunkSource.ChunkSourceFactory {

    private final Cache cache;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Handed to each source as maxSegmentsPerLoad.
     */
    private final int maxSegmentCount;

    public DashChunkSourceFactory(
            Cache cache,
            DataSource.Factory dataSourceFactory,
            int maxSegmentCount) {
      this.cache = cache;
      this.dataSourceFactory = dataSourceFactory;
      this.maxSegmentCount = maxSegmentCount;
    }

    @Override
    public ManifestAwareChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest, BaseUrlExclusionList baseUrlExclusionList, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int type, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack, List<Format> closedCaptionFormats, PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler, TransferListener transferListener) {
      // Each source gets its own new DataSource, and the transfer listener is attached only when
      // one is given.
      DataSource dataSource = dataSourceFactory.createDataSource();
      if (transferListener != null) {
        dataSource.addTransferListener(transferListener);
      }
      return new CachedDashChunkSource(
              cache,
              manifestLoaderErrorThrower,
              manifest,
              baseUrlExclusionList,
              periodIndex,
              adaptationSetIndices,
              trackSelection,
              type,
              dataSource,
              elapsedRealtimeOffsetMs,
              maxSegmentCount,
              enableEventMessageTrack,
              closedCaptionFormats,
              playerEmsgHandler);
    }
  }

  public CachedDashChunkSource(
          Cache cache,
          LoaderErrorThrower manifestLoaderErrorThrower,
          DashManifest manifest,
          BaseUrlExclusionList baseUrlExclusionList,
          int periodIndex,
          int[] adaptationSetIndices,
          ExoTrackSelection trackSelection,
          int trackType,
          DataSource dataSource,
          long elapsedRealtimeOffsetMs,
          int maxSegmentsPerLoad,
          boolean enableEventMessageTrack,
          List<Format> closedCaptionFormats,
          PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler) {
    // The parent gets BundledChunkExtractor.FACTORY and the same arguments; this class then keeps
    // its own copies of the values it reads in getNextChunk.
    super(BundledChunkExtractor.FACTORY,
            manifestLoaderErrorThrower,
            manifest,
            baseUrlExclusionList,
            periodIndex,
            adaptationSetIndices,
            trackSelection,
            trackType,
            dataSource,
            elapsedRealtimeOffsetMs,
            maxSegmentsPerLoad,
            enableEventMessageTrack,
            closedCaptionFormats,
            playerEmsgHandler);
    // These copies mirror state the parent also holds, so updateManifest and updateTrackSelection
    // must refresh both sides.
    this.cache = cache;
    this.manifest = manifest;
    this.periodIndex = periodIndex;
    this.trackSelection = trackSelection;
    this.trackType = trackType;
    this.dataSource = dataSource;
    this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
    this.playerEmsgHandler = playerEmsgHandler;
  }

  private final Cache cache;
  private DashManifest manifest;
  private int periodIndex;
  private ExoTrackSelection trackSelection;
  private final int trackType;
  private final DataSource dataSource;
  private final long elapsedRealtimeOffsetMs;
  private final PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler;

  /**
   * Set only by onChunkLoadError after a 404 past the last segment; nothing in this class clears
   * it.
   */
  private boolean reachedEnd;
  
  @Override
  public void updateManifest(DashManifest newManifest, int newPeriodIndex) {
    // getNextChunk reads the local manifest and periodIndex alongside the parent's
    // representationHolders, so both sides change together here.
    super.updateManifest(newManifest, newPeriodIndex);
    manifest = newManifest;
    periodIndex = newPeriodIndex;
  }

  @Override
  public void updateTrackSelection(ExoTrackSelection trackSelection) {
    super.updateTrackSelection(trackSelection);
    this.trackSelection = trackSelection;
  }

  @Override
  public void getNextChunk(
          long playbackPositionUs,
          long loadingPositionUs,
          List<? extends MediaChunk> queue,
          ChunkHolder out) {
    // When the track selection is a c_2 whose a() is non-null, the cache preference is skipped and
    // the parent chooses the chunk.
    if (this.trackSelection instanceof com.google.android.exoplayer2.l.c_2
            && ((com.google.android.exoplayer2.l.c_2) this.trackSelection).a() != null) {
      super.getNextChunk(playbackPositionUs, loadingPositionUs, queue, out);
      return;
    }

    long nowUs = getNowUs();
    // Loading position shifted by the availability start and period start, each converted from ms,
    // for the emsg handler; for example, 2,000,000 µs with 1,000 ms and 500 ms gives 3,500,000 µs.
    long loadingPeriodPositionUs =
            loadingPositionUs
                    + C.msToUs(manifest.availabilityStartTimeMs) +
                    C.msToUs(manifest.getPeriod(periodIndex).startMs);

    // When the handler returns true, nothing is written to out, so this call loads no chunk.
    if (playerEmsgHandler != null && playerEmsgHandler.maybeRefreshManifestBeforeLoadingNextChunk(loadingPeriodPositionUs)) {
      return;
    }

    // Representations whose base URL is cached, highest bitrate first.
    List<RepresentationHolder> representations = new ArrayList<>();
    for (RepresentationHolder holder : representationHolders) {
      String baseUrl = RepresentationUtilKt.getBaseUrl(holder.representation);
      // A coarse filter that queries the cache with the base URL as key at position 0 and length
      // 0; the per-segment byte range is checked further down.
      if (cache.isCached(baseUrl, 0, 0)) {
        representations.add(holder);
      }
    }

    // sortedWith returns a new list in descending bitrate order, so the first holder that matches
    // below has the highest bitrate among matching holders.
    representations = CollectionsKt.sortedWith(representations, new BandwidthComparator<>());

    RepresentationHolder cachedRepresentationHolder = null;

    for (RepresentationHolder holder : representations) {

      // A holder without a segment index becomes a candidate, but the loop keeps going, so a later
      // holder whose segment is cached replaces it even at a lower bitrate.
      if (holder.segmentIndex == null) {

        if (cachedRepresentationHolder == null || holder.representation.format.bitrate > cachedRepresentationHolder.representation.format.bitrate) {
          cachedRepresentationHolder = holder;
        }
      } else {
        // The segment that covers the loading position; its byte range under the base URL decides
        // whether it counts as cached.
        long segmentNum = holder.getSegmentNum(loadingPositionUs);

        DashSegmentIndex dashSegmentIndex = holder.segmentIndex;
        RangedUri urlInfo = dashSegmentIndex == null ? null : dashSegmentIndex.getSegmentUrl(segmentNum);

        if (urlInfo == null) {
          continue;
        }

        String baseUrl = RepresentationUtilKt.getBaseUrl(holder.representation);

        if (cache.isCached(baseUrl, urlInfo.start, urlInfo.length)) {
          cachedRepresentationHolder = holder;
          // Breaks at the first holder whose current segment is cached, which is the
          // highest-bitrate such holder.
          break;
        }
      }
    }

    if (cachedRepresentationHolder == null) {
      super.getNextChunk(playbackPositionUs, loadingPositionUs, queue, out);
      return;
    }

    Format cachedFormat = cachedRepresentationHolder.representation.format;
    Format targetFormat = null;
    // Scans the selection's formats from index 0 to length - 1 for the first with matching width
    // and height; length 3 checks 0, 1 and 2, while length 0 gives -1 and skips the scan.
    int indexInTrackGroup = trackSelection.length() - 1;
    if (indexInTrackGroup >= 0) {
      int selectionIndex = 0;

      do {
        int i = selectionIndex;
        ++selectionIndex;

        Format element = trackSelection.getFormat(i);

        if (element.height == cachedFormat.height && element.width == cachedFormat.width) {
          targetFormat = element;
          break;
        }

        if (i == indexInTrackGroup) {
          break;
        }
      } while (true);
    }

    // The cached representation is used only when the selection offers a format of the same
    // dimensions, and that selection format, not the cached one, labels the chunk.
    if (targetFormat == null) {
      super.getNextChunk(playbackPositionUs, loadingPositionUs, queue, out);
      return;
    }

    ChunkExtractor chunkExtractor = cachedRepresentationHolder.chunkExtractor;
    if (chunkExtractor != null) {
      Representation representation = cachedRepresentationHolder.representation;

      Format[] sampleFormats = chunkExtractor.getSampleFormats();

      // Init data is needed until the extractor reports sample formats, and the index is needed
      // until the holder has a segment index; either need produces an initialization chunk instead
      // of media.
      RangedUri initializationUri = sampleFormats == null ? representation.getInitializationUri() : null;
      RangedUri indexUri = cachedRepresentationHolder.segmentIndex == null ? representation.getIndexUri() : null;

      if (initializationUri != null || indexUri != null) {
        // If buildInitializationChunk returns null, out.chunk is null and this call loads nothing.
        out.chunk = buildInitializationChunk(cachedRepresentationHolder, dataSource, targetFormat, 2, new Object(), initializationUri, indexUri);
        return;
      }
    }
    // A representation with zero segments ends the stream.
    if (cachedRepresentationHolder.getSegmentCount() == 0) {
      out.endOfStream = true;
      return;
    }

    long firstAvailableSegmentNum = cachedRepresentationHolder.getFirstAvailableSegmentNum(nowUs);
    long lastAvailableSegmentNum = cachedRepresentationHolder.getLastAvailableSegmentNum(nowUs);

    MediaChunk lastMediaChunk = queue.isEmpty() ? null : queue.get(queue.size() - 1);
    // Continues from the last queued chunk's next index, or else starts from the loading position.
    long nextSegmentNum = getNextSegmentNum(cachedRepresentationHolder, lastMediaChunk, loadingPositionUs, firstAvailableSegmentNum, lastAvailableSegmentNum);

    // The load start position is set only when the queue is empty; chunks after that carry
    // TIME_UNSET.
    long nextChunkLoadingStartPosition = queue.isEmpty() ? loadingPositionUs : C.TIME_UNSET;

    long periodDuration = manifest.getPeriodDurationUs(periodIndex);
    // True when the period duration is known.
    boolean periodsAreDynamic = periodDuration != C.TIME_UNSET;

    // Stops past the last available segment, or at it once reachedEnd is set; with last 20, next
    // 21 ends, and with reachedEnd next 20 ends too. endOfStream is set only when the duration is
    // known, otherwise out stays empty.
    if (nextSegmentNum > lastAvailableSegmentNum || (reachedEnd && nextSegmentNum >= lastAvailableSegmentNum)) {
      out.endOfStream = periodsAreDynamic;
      return;
    }

    // A segment that starts at or after the period's end leaves nothing more to load.
    if (periodsAreDynamic && cachedRepresentationHolder.getSegmentStartTimeUs(nextSegmentNum) >= periodDuration) {
      out.endOfStream = true;
      return;
    }

    // Current time relative to the period start, or TIME_UNSET when the manifest has no
    // availability start.
    long positionUs = toPeriodTime(nowUs);

    // One media chunk for segment nextSegmentNum, labelled with the matched selection format and
    // the selection's reason.
    out.chunk = newMediaChunk(cachedRepresentationHolder, dataSource, trackType, targetFormat, trackSelection.getSelectionReason(), new Object(), nextSegmentNum, 1, nextChunkLoadingStartPosition, positionUs);
  }

  @Override
  public boolean onChunkLoadError(Chunk chunk, boolean cancelable, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    // A 404 for a chunk past the last segment of a static manifest is treated as the end of the stream
    IOException exception = loadErrorInfo.exception;

    RepresentationHolder representationHolder = null;

    // Only media chunks of static manifests qualify; every other error goes straight to the
    // parent.
    if (!manifest.dynamic && chunk instanceof MediaChunk) {
      HttpDataSource.InvalidResponseCodeException e = exception instanceof HttpDataSource.InvalidResponseCodeException ? (HttpDataSource.InvalidResponseCodeException) exception : null;
      boolean isHttp404 = e != null && e.responseCode == 404;

      if (isHttp404) {
        // The chunk format's index in the selection is used directly as the index into
        // representationHolders.
        int index = trackSelection.indexOf(chunk.trackFormat);

        representationHolder = representationHolders[index];

        long segmentCount = representationHolder.getSegmentCount();

        // A count that is unknown (LENGTH_UNSET) or zero skips the end check.
        if (segmentCount != C.LENGTH_UNSET && segmentCount != 0) {
          // First segment 1 and count 10 give last 10; a failed chunk at index 10 has next index
          // 11 > 10, so a 404 on the last segment itself counts as the end.
          long lastSegmentNum = representationHolder.getFirstSegmentNum() + segmentCount - 1;

          if (((MediaChunk) chunk).getNextChunkIndex() > lastSegmentNum) {
            reachedEnd = true;

            // Returning true handles the error here without consulting the parent, and the next
            // getNextChunk call ends the stream through reachedEnd.
            return true;
          }
        }
      }
    }

    return super.onChunkLoadError(chunk, cancelable, loadErrorInfo, loadErrorHandlingPolicy);
  }

  // internal methods
  private final long getNowUs() {
    // The offset is added to elapsed realtime; an offset of exactly 0 falls back to the device
    // wall clock instead.
    if (elapsedRealtimeOffsetMs != 0) {
      return C.msToUs(SystemClock.elapsedRealtime() + elapsedRealtimeOffsetMs);
    }
    return C.msToUs(System.currentTimeMillis());
  }


  private final long toPeriodTime(long positionUs) {
    long availabilityStartTimeMs = manifest.availabilityStartTimeMs;
    // Example: availability start 1,000 ms and period start 500 ms give 1,500,000 µs, so a time of
    // 2,000,000 µs maps to 500,000.
    if (availabilityStartTimeMs == C.TIME_UNSET) {
      return C.TIME_UNSET;
    }
    long periodStartUs = C.msToUs(availabilityStartTimeMs + manifest.getPeriod(periodIndex).startMs);
    return positionUs - periodStartUs;
  }

  private final long getNextSegmentNum(RepresentationHolder representationHolder, MediaChunk lastMediaChunk, long loadingPositionUs, long firstAvailableSegmentNum, long lastAvailableSegmentNum) {
    Long nextChunkIndex = lastMediaChunk == null ? null : lastMediaChunk.getNextChunkIndex();

    // Example: with available segments 5 to 20 and the loading position in segment 3, the result
    // is 5; a queued chunk's next index is used as it is, with no clamping.
    return nextChunkIndex == null
            ? Util.constrainValue(representationHolder.getSegmentNum(loadingPositionUs), firstAvailableSegmentNum, lastAvailableSegmentNum)
            : nextChunkIndex;
  }

  private final Chunk buildInitializationChunk(RepresentationHolder representationHolder, DataSource dataSource, Format trackFormat, int trackSelectionReason, Object trackSelectionData, RangedUri initializationUri, RangedUri indexUri) {
    Representation representation = representationHolder.representation;
    RangedUri rangedUri = initializationUri;

    if (initializationUri != null) {
      // When attemptMerge returns a range, one request covers both init and index; otherwise only
      // the initialization range is requested.
      RangedUri mergedUri = initializationUri.attemptMerge(indexUri, RepresentationUtilKt.getBaseUrl(representation));

      if (mergedUri != null) {
        rangedUri = mergedUri;
      }
    } else {
      rangedUri = indexUri;
    }

    // A null result here leaves out.chunk null in getNextChunk.
    if (rangedUri == null) {
      return null;
    }

    DataSpec dataSpec = DashUtil.buildDataSpec(representation, rangedUri, 0);

    ChunkExtractor chunkExtractor = representationHolder.chunkExtractor;

    if (chunkExtractor == null) {
      return null;
    }

    return new InitializationChunk(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, chunkExtractor);
  }
}
