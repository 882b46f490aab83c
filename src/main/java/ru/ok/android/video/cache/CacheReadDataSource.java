/*
 * Serves a DataSpec from a CacheProvider reader first, then switches to a network source from the
 * upstream factory once the cache yields no more data. The network source resumes at the byte
 * offset the cache already delivered. bytesRead counts cache bytes only. bytesRemaining tracks the
 * requested length, where -1 means no limit. open just records the spec and returns its length,
 * and the upstream source is created lazily on the first read the cache cannot satisfy.
 */
package ru.ok.android.video.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import ru.ok.android.player.cache.CacheProvider;

public class CacheReadDataSource implements DataSource {

    private CacheProvider.Reader cacheSource;
    private DataSource upstreamSource;
    private boolean readingCache = false;
    private int bytesRead = 0;
    private DataSpec dataSpec;

    private DataSource.Factory upstreamFactory;
    private CacheProvider cacheChecker;
    private long bytesRemaining = -1;

    public CacheReadDataSource(DataSource.Factory upstreamFactory, CacheProvider cacheChecker) {
        this.upstreamFactory = upstreamFactory;
        this.cacheChecker = cacheChecker;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRemaining = dataSpec.length;

        if (cacheChecker.canHandle(dataSpec)) {
            readingCache = true;
            cacheSource = cacheChecker.openReader(this.dataSpec);
        } else {
            readingCache = false;
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }

        if (bytesRemaining != -1) {
            // Caps the read to the bytes still wanted, e.g. bytesRemaining 100 with readLength
            // 4096 reads at most 100; values above Integer.MAX_VALUE are clamped before narrowing
            // to int.
            int maxLength = bytesRemaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bytesRemaining;
            readLength = Math.min(maxLength, readLength);
        }

        int result1 = -1;
        if (readingCache && cacheSource != null) {
            result1 = cacheSource.read(buffer, offset, readLength);
            if (result1 != -1) {
                bytesRead += result1;
                if (bytesRemaining != -1) {
                    bytesRemaining -= result1;
                }
                return result1;
            }
        }

        // if we successfully had read from cache - we do not need upstream
        // other way if we are at the end of the cache and has no more data to read
        // there is no reason to use upstream object - should return immediately with 'no more data' - -1
        if (upstreamSource == null && cacheSource != null && cacheSource.isEndOfStream()) {
            return -1;
        }

        if (upstreamSource == null) {
            upstreamSource = upstreamFactory.createDataSource();
            // Starts upstream after the bytes already served, e.g. 300 bytes from cache means
            // upstream opens at the spec's position plus 300, so no byte is repeated or skipped.
            DataSpec seekingDataSpec = dataSpec.subrange(bytesRead);
            upstreamSource.open(seekingDataSpec);
            // From here every read goes to upstream, because the cache branch above is skipped.
            readingCache = false;
        }

        int result = upstreamSource.read(buffer, offset, readLength);
        if (bytesRemaining != -1 && result != -1) {
            bytesRemaining -= result;
        }

        return result;
    }

    @Override
    public Uri getUri() {
        return dataSpec.uri;
    }

    @Override
    public void close() throws IOException {
        dataSpec = null;
        if (upstreamSource != null) {
            upstreamSource.close();
            upstreamSource = null;
            cacheSource = null;
        }
        // Resetting the count lets a reopened instance measure cache bytes from the new spec's
        // start.
        bytesRead = 0;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        // do nothing
    }

}
