/*
 * Glide application module that gives Glide a 50 MB disk cache in internal storage. It also
 * replaces the GlideUrl-to-InputStream loader, so URL image loads go through
 * Ut2StreamLoaderFactory with the transport held in GlideHolder.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import ok.android.api.service.HttpUtils;
import ok.android.transport.ut2.glide.Ut2StreamLoaderFactory;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // 50 × 1024 × 1024 = 52,428,800 bytes, stored in the app's internal cache directory.
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024));
    }

    /** Images load through the app's image transport (GlideHolder.transport: over UDP where udp.config routes them). */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // The application context is captured once for the factory below.
        final Context app = context.getApplicationContext();
        // replace drops the loaders registered before for GlideUrl to InputStream, leaving this
        // factory as the only one.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                // GlideHolder.transport is read each time Glide calls build, so a later change
                // affects only loaders built after it.
                return new Ut2StreamLoaderFactory(app, HttpUtils.getUserAgent(), true, GlideHolder.transport);
            }

            @Override
            public void teardown() {
            }
        });
    }
}
