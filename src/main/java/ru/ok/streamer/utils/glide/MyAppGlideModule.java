package ru.ok.streamer.utils.glide;

import android.content.Context;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // The size argument is 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024));
    }
}
