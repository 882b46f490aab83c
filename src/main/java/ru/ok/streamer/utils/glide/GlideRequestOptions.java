package ru.ok.streamer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.d.a.m;

/**
 * Each short-named override forwards to a named method. Each named method calls the superclass
 * version and narrows the result, so chained calls keep the GlideRequestOptions type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.f.h_2 implements Cloneable {
    public GlideRequestOptions() {

    }

    @Override
    public com.bumptech.glide.f.a_2 a(float sizeMultiplier) {
        return this.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.f.a_2 e() {
        return this.optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.f.a_2 b() {
        return this.lockOptions();
    }

    @Override
    public com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2<?> options) {
        return this.applyOptions(options);
    }

    @Override
    public com.bumptech.glide.f.a_2 f() {
        return this.centerCrop();
    }

    @Override
    public com.bumptech.glide.f.a_2 l() {
        return this.dontTransform();
    }

    @Override
    public com.bumptech.glide.f.a_2 k() {
        return this.optionalCenterInside();
    }

    @Override
    public com.bumptech.glide.f.a_2 a(Class<?> resourceClass) {
        return this.decodeType(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.a_2 j() {
        return this.optionalFitCenter();
    }

    @Override
    public com.bumptech.glide.f.a_2 h() {
        return this.centerInside();
    }

    @Override
    public com.bumptech.glide.f.a_2 g() {
        return this.fitCenter();
    }

    @Override
    public com.bumptech.glide.f.a_2 b(Drawable drawable) {
        return this.fallback(drawable);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(boolean onlyFromCache) {
        return this.onlyRetrieveFromCache(onlyFromCache);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(int width, int height) {
        return this.override(width, height);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.h_2 option, Object value) {
        return this.set(option, value);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.m transformation) {
        return this.transform(transformation);
    }

    /**
     * clone forwards to lockOptions, so a clone is whatever the superclass b() returns.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.lockOptions();
    }

    @Override
    public com.bumptech.glide.f.a_2 i() {
        return this.circleCrop();
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.g_2 priority) {
        return this.priority(priority);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(m downsampleStrategy) {
        return this.downsample(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(boolean skip) {
        return this.skipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.b.j_2 diskCacheStrategy) {
        return this.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.g_2 signature) {
        return this.signature(signature);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(int resourceId) {
        return this.placeholderRes(resourceId);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(Drawable drawable) {
        return this.placeholder(drawable);
    }

    /**
     * Calling super rather than this skips this class's own overrides, which would otherwise loop
     * back here. The cast holds only if the superclass returns a GlideRequestOptions.
     */
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions)super.a(sizeMultiplier);
    }

    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions)super.e();
    }

    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.a(skip);
    }

    public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.b.j_2 diskCacheStrategy) {
        return (GlideRequestOptions)super.a(diskCacheStrategy);
    }

    public GlideRequestOptions priority(com.bumptech.glide.g_2 priority) {
        return (GlideRequestOptions)super.a(priority);
    }

    public GlideRequestOptions placeholder(Drawable drawable) {
        return (GlideRequestOptions)super.a(drawable);
    }

    public GlideRequestOptions placeholderRes(int resourceId) {
        return (GlideRequestOptions)super.a(resourceId);
    }

    public GlideRequestOptions fallback(Drawable drawable) {
        return (GlideRequestOptions)super.b(drawable);
    }

    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyFromCache) {
        return (GlideRequestOptions)super.b(onlyFromCache);
    }

    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.b(width, height);
    }

    public GlideRequestOptions signature(com.bumptech.glide.load.g_2 signature) {
        return (GlideRequestOptions)super.a(signature);
    }

    public GlideRequestOptions lockOptions() {
        return (GlideRequestOptions)super.b();
    }

    /**
     * Y ties the value's type to the option's type. The raw override of a(option, value) forwards
     * without that check.
     */
    public <Y> GlideRequestOptions set(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (GlideRequestOptions)super.a(option, value);
    }

    public GlideRequestOptions decodeType(Class<?> resourceClass) {
        return (GlideRequestOptions)super.a(resourceClass);
    }

    public GlideRequestOptions downsample(m downsampleStrategy) {
        return (GlideRequestOptions)super.a(downsampleStrategy);
    }

    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.f();
    }

    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.g();
    }

    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions)super.h();
    }

    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions)super.i();
    }

    public GlideRequestOptions transform(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (GlideRequestOptions)super.a(transformation);
    }

    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions)super.j();
    }

    public GlideRequestOptions applyOptions(com.bumptech.glide.f.a_2<?> options) {
        return (GlideRequestOptions)super.b(options);
    }

    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions)super.k();
    }

    public GlideRequestOptions dontTransform() {
        return (GlideRequestOptions)super.l();
    }
}
