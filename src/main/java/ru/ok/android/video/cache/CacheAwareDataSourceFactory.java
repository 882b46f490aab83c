/*
 * Gives ExoPlayer a new CacheAwareDataSource on each createDataSource call, all sharing one
 * CacheLookup and upstream factory, so the cache-or-network choice is made for each opened
 * DataSpec.
 */
package ru.ok.android.video.cache;

import com.google.android.exoplayer2.upstream.DataSource;

import ru.ok.android.player.cache.CacheLookup;

public class CacheAwareDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;
    private final CacheLookup cacheLookup;

    public CacheAwareDataSourceFactory(DataSource.Factory upstreamFactory, CacheLookup cacheLookup) {
        this.upstreamFactory = upstreamFactory;
        this.cacheLookup = cacheLookup;
    }

    @Override
    public DataSource createDataSource() {
        return new CacheAwareDataSource(cacheLookup, upstreamFactory);
    }
}
