package ru.ok.android.player.util;

import com.google.android.exoplayer2.m.j_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Picks the DASH chunk source factory: either the cache-backed one or the plain one.
 */
public final class DashSourceFactoryBuilder {
    private boolean playWhenReady;
    private com.google.android.exoplayer2.m.a.a_2 cacheStore;

    public final DashSourceFactoryBuilder setPlayWhenReadyFlag(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        return this;
    }

    public final DashSourceFactoryBuilder setCacheStore(@Nullable com.google.android.exoplayer2.m.a.a_2 cacheStore) {
        this.cacheStore = cacheStore;
        return this;
    }

    /**
     * The cached variant needs both playWhenReady set and a non-null cache store. Either one alone
     * gives the plain factory.
     */
    public final com.google.android.exoplayer2.source.dash.d_2.a_2 build(@NotNull j_2.a_2 dataSourceFactory) {
        boolean playWhenReady = this.playWhenReady;
        com.google.android.exoplayer2.m.a.a_2 cacheStore = this.cacheStore;
        // the cached factory is created with its third argument left at the default value
        return (playWhenReady && cacheStore != null) ? (com.google.android.exoplayer2.source.dash.d_2.a_2)(new com.google.android.exoplayer2.source.dash.b_2.a_2(cacheStore, dataSourceFactory, 0, 4, null)) : (com.google.android.exoplayer2.source.dash.d_2.a_2)(new com.google.android.exoplayer2.source.dash.j_2.a_2(dataSourceFactory));
    }
}
