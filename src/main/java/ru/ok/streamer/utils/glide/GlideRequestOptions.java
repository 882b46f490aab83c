/*
 * Option set whose fluent setters return GlideRequestOptions, so callers can build, copy and lock
 * reusable options without casting. Three Glide names forward to a renamed method:
 * placeholder(int), decode and apply. clone and the other overrides call the superclass directly.
 */
package ru.ok.streamer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide's names that this class names differently forward to the named method. Each named method calls the superclass
 * version and narrows the result, so chained calls keep the GlideRequestOptions type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Starts from RequestOptions defaults.
     */
    public GlideRequestOptions() {

    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return this.placeholderRes(resourceId);
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return this.decodeType(resourceClass);
    }

    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        // Copies the values that options has set into this instance, overwriting those already
        // here.
        return this.applyOptions(options);
    }

    @Override
    public GlideRequestOptions clone() {
        // Object-level cloning keeps the runtime class so the cast holds. In Glide, a clone of
        // locked options comes back unlocked and can be changed.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @Override
    public GlideRequestOptions placeholder(Drawable drawable) {
        return (GlideRequestOptions)super.placeholder(drawable);
    }

    public GlideRequestOptions placeholderRes(int resourceId) {
        return (GlideRequestOptions)super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions fallback(Drawable drawable) {
        return (GlideRequestOptions)super.fallback(drawable);
    }

    @Override
    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyFromCache) {
        return (GlideRequestOptions)super.onlyRetrieveFromCache(onlyFromCache);
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    @Override
    public GlideRequestOptions signature(Key signature) {
        return (GlideRequestOptions)super.signature(signature);
    }

    public GlideRequestOptions lockOptions() {
        // After locking, Glide throws on any further change, so shared options are changed through
        // clone().
        return (GlideRequestOptions)super.lock();
    }

    /**
     * Y ties the value's type to the option's type. The raw override of set(option, value) forwards
     * without that check.
     */
    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        return (GlideRequestOptions)super.set(option, value);
    }

    public GlideRequestOptions decodeType(Class<?> resourceClass) {
        // This is the path decode(Class) takes.
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions)super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.centerCrop();
    }

    @Override
    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.fitCenter();
    }

    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions)super.centerInside();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions)super.circleCrop();
    }

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        // Replaces any transformation set earlier instead of adding to it.
        return (GlideRequestOptions)super.transform(transformation);
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions)super.optionalFitCenter();
    }

    public GlideRequestOptions applyOptions(BaseRequestOptions<?> options) {
        return (GlideRequestOptions)super.apply(options);
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        // An optional transformation applies only to resource types with a registered
        // transformation, and is skipped without error for others.
        return (GlideRequestOptions)super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions dontTransform() {
        // Clears the transformations set so far on this instance.
        return (GlideRequestOptions)super.dontTransform();
    }
}
