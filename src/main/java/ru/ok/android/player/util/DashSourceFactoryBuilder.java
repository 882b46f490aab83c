/*
 * Builds the factory that makes DASH chunk sources, choosing between loading chunks directly from
 * a given data source factory and loading them through a cache. Both setters store their value and
 * return the builder, so calls can be chained. build reads the stored values without changing
 * them, so it can be called more than once.
 */
package ru.ok.android.player.util;

import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DashSourceFactoryBuilder {
    private boolean playWhenReady;
    private Cache cacheStore;

    public final DashSourceFactoryBuilder setPlayWhenReadyFlag(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        return this;
    }

    public final DashSourceFactoryBuilder setCacheStore(@Nullable Cache cacheStore) {
        this.cacheStore = cacheStore;
        return this;
    }

    public final DashChunkSource.Factory build(@NotNull DataSource.Factory dataSourceFactory) {
        // The cached branch needs both the flag set and a store present. If either is missing, for
        // example the flag is true but no store was set, chunks load straight from the given
        // factory with default settings.
        boolean playWhenReady = this.playWhenReady;
        Cache cacheStore = this.cacheStore;
        // the cached factory reads chunks through the cache store, up to 4 segments per load
        return (playWhenReady && cacheStore != null)
                ? new DefaultDashChunkSource.Factory(new CacheDataSource.Factory().setCache(cacheStore).setUpstreamDataSourceFactory(dataSourceFactory), 4)
                : new DefaultDashChunkSource.Factory(dataSourceFactory);
    }
}
