/*
 * Holds Glide's instance and the request manager for one context, and hands out
 * GlideRequestBuilder objects that carry both. Each call to with makes a new wrapper.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Starts Glide requests bound to a context's request manager; the builders keep the
 * GlideRequestBuilder type through chained calls.
 */
public final class GlideRequests {
    private final Glide glide;
    private final RequestManager requestManager;
    private final Context context;

    private GlideRequests(Context context) {
        this.context = context;
        this.glide = Glide.get(context);
        // Binds requests to the lifetime Glide derives from this context.
        this.requestManager = Glide.with(context);
    }

    public static GlideRequests with(Context context) {
        return new GlideRequests(context);
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(glide, requestManager, resourceClass, context);
    }

    public GlideRequestBuilder<Bitmap> asBitmap() {
        // Fixes decoding to Bitmap through options that are locked, so that options object cannot
        // be changed afterwards.
        return as(Bitmap.class).apply(RequestOptions.decodeTypeOf(Bitmap.class).lock());
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    public GlideRequestBuilder<Drawable> load(String string) {
        // Shorthand that loads a string as a Drawable.
        return asDrawable().load(string);
    }
}
