/*
 * Wraps every data source made by an upstream factory so that a listener hears about loads. Before
 * a load opens it gets onBuffering, and after the open returns it gets the requested start offset
 * and a stream type guessed from the uri path suffix. Reads, headers, uri and close pass straight
 * through to the wrapped source. With a null listener the wrapped sources behave like the upstream
 * ones.
 */
package ru.ok.android.video.player.exo.datasource;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.ok.android.video.model.VideoType;

/**
 * Wraps the upstream factory so the player hears about its loads: onBuffering when a load starts,
 * and, once it is open, onPositionChanged with the load's start offset and the stream type read
 * from the uri (.m3u8/.ts HLS, .mpd/.m4s DASH, anything else MP4).
 */
public class CachingDataSourceFactory implements DataSource.Factory {

    public interface Listener {
        void onPositionChanged(long time, @NonNull VideoType type);

        void onBuffering();
    }

    private final DataSource.Factory upstream;
    @Nullable
    private final Listener listener;

    public CachingDataSourceFactory(DataSource.Factory upstream, @Nullable Listener listener) {
        this.upstream = upstream;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new ReportingDataSource(upstream.createDataSource(), listener);
    }

    /**
     * Only the path's suffix counts, so the query string plays no part: /v/master.m3u8?x=1 gives
     * HLS, /v/seg.m4s gives DASH, and /v/file or a null path (treated as empty) gives MP4.
     */
    static VideoType typeOf(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith(".m3u8") || path.endsWith(".ts")) return VideoType.HLS;
        if (path.endsWith(".mpd") || path.endsWith(".m4s")) return VideoType.DASH;
        return VideoType.MP4;
    }

    private static final class ReportingDataSource implements DataSource {
        private final DataSource source;
        @Nullable
        private final Listener listener;

        ReportingDataSource(DataSource source, @Nullable Listener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            source.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Fires before the upstream open, so if that open throws the listener has heard
            // onBuffering but never onPositionChanged.
            if (listener != null) listener.onBuffering();
            long length = source.open(dataSpec);
            // dataSpec.position is the byte offset the load starts at; it is reported only after
            // the open succeeded.
            if (listener != null) listener.onPositionChanged(dataSpec.position, typeOf(dataSpec.uri));
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return source.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return source.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return source.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            source.close();
        }
    }
}
