/*
 * RequestBuilder subclass that re-declares Glide's fluent methods to return GlideRequestBuilder.
 * Each one calls the superclass and casts the result, so a chain keeps this type. Six methods also
 * exist under a second name (placeholderRes, decodeAs, copyBuilder, requestListener, loadString,
 * loadUri), and both names reach the same superclass call. The cast relies on the superclass
 * returning this builder or a clone of it, which keeps the runtime class.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * This constructor is package-private, so only code in this package can create a builder
     * directly.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Glide's own names for the methods this builder names differently; each forwards to the
     * named method so chained calls keep the GlideRequestBuilder type.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // The call ends at super.placeholder(int) via placeholderRes, while the Drawable overload
        // below calls super directly.
        return placeholderRes(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return decodeAs(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The copy comes from the superclass clone, so later changes to it leave this builder
        // untouched.
        return copyBuilder();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Glide's listener replaces any listeners set before, while addListener appends.
        return requestListener(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String string) {
        // Ends at super.load(String). load(Object) further down goes straight to super with no
        // second name.
        return loadString(string);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri uri) {
        // Ends at super.load(Uri) via loadUri.
        return loadUri(uri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.placeholder(drawable);
    }

    public GlideRequestBuilder<TranscodeType> placeholderRes(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.placeholder(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> fallback(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.fallback(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyFromCache) {
        // With true, a request that misses every cache fails instead of fetching the source.
        return (GlideRequestBuilder<TranscodeType>)super.onlyRetrieveFromCache(onlyFromCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Sets an explicit target size in pixels instead of the size measured from the view.
        return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(Key signature) {
        // The signature is mixed into the cache key, so changing it makes earlier cached results
        // unreachable for this request.
        return (GlideRequestBuilder<TranscodeType>)super.signature(signature);
    }

    public GlideRequestBuilder<TranscodeType> copyBuilder() {
        // Object-level cloning keeps the runtime class, which is what lets this cast hold.
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // Y ties the value's type to the option's type. Setting the same option again replaces the
        // earlier value.
        return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
    }

    public GlideRequestBuilder<TranscodeType> decodeAs(Class<?> resourceClass) {
        // This is the path decode(Class) takes.
        return (GlideRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> centerCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.centerCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> fitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.fitCenter();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> centerInside() {
        return (GlideRequestBuilder<TranscodeType>)super.centerInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> circleCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.circleCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Glide's transform replaces earlier transformations rather than chaining them.
        return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Copies the values set on requestOptions into this builder's options.
        return (GlideRequestBuilder<TranscodeType>)super.apply(requestOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>)super.transition(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> requestListener(RequestListener<TranscodeType> requestListener) {
        // Both listener(...) and this method end at super.listener, which clears earlier
        // listeners.
        return (GlideRequestBuilder<TranscodeType>)super.listener(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // Adds to the listeners already set without removing any.
        return (GlideRequestBuilder<TranscodeType>)super.addListener(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        // The thumbnail request runs alongside the main one and shows until the main one finishes.
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(thumbnailRequest);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        // A model of any type goes straight to the superclass with no renamed twin.
        return (GlideRequestBuilder<TranscodeType>)super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>)super.load(string);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.load(uri);
    }
}
