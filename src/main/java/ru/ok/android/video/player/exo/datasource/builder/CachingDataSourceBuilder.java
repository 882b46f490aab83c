/*
 * Picks the data source factory for one video source. Upstream is returned unchanged unless a
 * cache lookup is set, claims the source uri and yields a provider. With a provider, a track
 * selector of the override type is first pinned to the cached tracks, then every created source
 * tries the provider per chunk and falls back to upstream. Setters must run before build, since
 * the returned factory keeps the provider found then.
 */
package ru.ok.android.video.player.exo.datasource.builder;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ok.android.player.cache.CacheLookup;
import ru.ok.android.player.cache.CacheProvider;
import ru.ok.android.player.cache.dash.AdaptiveOverrideTrackSelector;
import ru.ok.android.video.model.source.VideoSource;

/**
 * For a source the cache lookup knows (a prefetched DASH stream), reads chunks the cache can serve
 * from the cache and the rest from upstream, and pins the track selector to the cached tracks.
 * Without a lookup, or for an unknown source, the upstream factory is returned as is.
 */
public class CachingDataSourceBuilder {
    private final DataSource.Factory upstream;
    private final VideoSource source;
    @Nullable
    private CacheLookup cacheLookup;
    @Nullable
    private DefaultTrackSelector trackSelector;

    public CachingDataSourceBuilder(DataSource.Factory upstream, VideoSource source) {
        this.upstream = upstream;
        this.source = source;
    }

    public CachingDataSourceBuilder setCacheLookup(@Nullable CacheLookup cacheLookup) {
        this.cacheLookup = cacheLookup;
        return this;
    }

    public CachingDataSourceBuilder setTrackSelector(@Nullable DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        return this;
    }

    public DataSource.Factory build() {
        Uri uri = source.getUri();
        if (cacheLookup == null || !cacheLookup.canHandle(uri)) {
            return upstream;
        }
        final CacheProvider provider = cacheLookup.getProvider(uri);
        if (provider == null) {
            return upstream;
        }
        // instanceof is false for null, so with no selector or a plain DefaultTrackSelector no
        // overrides are applied.
        if (trackSelector instanceof AdaptiveOverrideTrackSelector) {
            provider.applyOverrides((AdaptiveOverrideTrackSelector) trackSelector);
        }
        // Every call makes a fresh upstream source, so each CacheFirstDataSource owns and closes
        // its own.
        return () -> new CacheFirstDataSource(provider, upstream.createDataSource());
    }

    /**
     * Reads from the cache while it has the bytes; when the cache runs dry before its end, the rest
     * of the chunk is opened upstream at the offset reached.
     */
    private static final class CacheFirstDataSource implements DataSource {
        private final CacheProvider provider;
        private final DataSource upstream;
        private DataSpec spec;
        private CacheProvider.Reader reader;
        /**
         * True once upstream.open ran for the current spec; decides whether close and
         * getResponseHeaders touch upstream.
         */
        private boolean upstreamOpen;
        /**
         * Bytes served from the cache for the current spec, the offset an upstream fallback
         * resumes from.
         */
        private long bytesRead;

        CacheFirstDataSource(CacheProvider provider, DataSource upstream) {
            this.provider = provider;
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            spec = dataSpec;
            bytesRead = 0;
            // A null reader, whether the provider declined the spec or could not open it, sends
            // the whole chunk upstream.
            reader = provider.canHandle(dataSpec) ? provider.openReader(dataSpec) : null;
            if (reader == null) {
                upstreamOpen = true;
                return upstream.open(dataSpec);
            }
            // The length is taken from the request itself, not from the cache.
            return dataSpec.length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (reader != null) {
                int read = reader.read(buffer, offset, length);
                if (read > 0) {
                    bytesRead += read;
                    return read;
                }
                // A zero read or a reader at its true end ends the chunk; a negative read before
                // the end means the cache ran dry.
                if (read == 0 || reader.isEndOfStream()) {
                    return C.RESULT_END_OF_INPUT;
                }
                reader = null;
                upstreamOpen = true;
                // For a 1000-byte chunk whose cache had 600 bytes, spec.subrange(600) opens
                // upstream at the original position plus 600 for the remaining 400 bytes.
                upstream.open(spec.subrange(bytesRead));
            }
            return upstream.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return spec == null ? null : spec.uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return upstreamOpen ? upstream.getResponseHeaders() : Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            // Clearing spec makes getUri return null after close; the flag is reset before
            // upstream.close so a second close does not reach upstream again.
            reader = null;
            spec = null;
            if (upstreamOpen) {
                upstreamOpen = false;
                upstream.close();
            }
        }
    }
}
