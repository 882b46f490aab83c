/*
 * Wraps an ExoPlayer DataSource that chooses, on each open, between reading through a cache and
 * reading straight from upstream. It asks the CacheLookup for a CacheProvider for the URI. If that
 * provider accepts the DataSpec, reads go through a CacheReadDataSource; otherwise a plain source
 * is made from the upstream factory. read, getUri and close all delegate to whichever source
 * resolveSource picks, and close clears every field so the instance can be opened again.
 */
package ru.ok.android.video.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import ru.ok.android.player.cache.CacheLookup;
import ru.ok.android.player.cache.CacheProvider;

public class CacheAwareDataSource implements DataSource {

    private final CacheLookup cacheLookup;
    private final DataSource.Factory upstreamFactory;
    private CacheProvider cacheChecker;
    private DataSource upstreamSource;
    private CacheReadDataSource cacheReader;

    public CacheAwareDataSource(CacheLookup cacheLookup, DataSource.Factory upstreamFactory) {
        this.cacheLookup = cacheLookup;
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (cacheLookup.canHandle(dataSpec.uri)) {
            cacheChecker = cacheLookup.getProvider(dataSpec.uri);
        }
        // cacheChecker stays null when the lookup cannot handle the URI, so this falls through to
        // the plain upstream source.
        if (cacheChecker != null && cacheChecker.canHandle(dataSpec)) {
            cacheReader = new CacheReadDataSource(upstreamFactory, cacheChecker);
        } else {
            upstreamSource = upstreamFactory.createDataSource();
        }
        return resolveSource().open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return resolveSource().read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return resolveSource().getUri();
    }

    @Override
    public void close() throws IOException {
        if (resolveSource() != null) {
            resolveSource().close();
        }
        cacheChecker = null;
        cacheReader = null;
        upstreamSource = null;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        // do nothing
    }

    /**
     * Prefers the cache reader when one exists; returns null before open and after close, which
     * close checks for.
     */
    private DataSource resolveSource() {
        return cacheReader != null ? cacheReader : upstreamSource;
    }
}
