package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.d.a.m;

/**
 * Uses the same forwarding pattern as GlideRequestOptions, with the casts also carrying
 * TranscodeType. Those generic casts are unchecked.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.j_2 implements Cloneable {

    /**
     * Package-private, so only classes in this package can create builders directly.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, k requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.f.a_2 e() {
        return optionalCenterCrop();
    }

    /**
     * The no-argument b() and a() overrides and clone all end in copyBuilder, which calls the
     * superclass no-argument a().
     */
    @Override
    public com.bumptech.glide.f.a_2 b() {
        return copyBuilder();
    }

    @Override
    public com.bumptech.glide.f.a_2 f() {
        return centerCrop();
    }

    @Override
    public com.bumptech.glide.f.a_2 a(Class<?> resourceClass) {
        return decodeAs(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.a_2 j() {
        return optionalFitCenter();
    }

    @Override
    public com.bumptech.glide.f.a_2 h() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.f.a_2 g() {
        return fitCenter();
    }

    @Override
    public com.bumptech.glide.f.a_2 b(Drawable drawable) {
        return fallback(drawable);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(boolean onlyFromCache) {
        return onlyRetrieveFromCache(onlyFromCache);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(int width, int height) {
        return override(width, height);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.h_2 option, Object value) {
        return set(option, value);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.m transformation) {
        return transform(transformation);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyBuilder();
    }

    @Override
    public com.bumptech.glide.f.a_2 i() {
        return circleCrop();
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.g_2 priority) {
        return priority(priority);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.b.j_2 diskCacheStrategy) {
        return diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.g_2 signature) {
        return signature(signature);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(int resourceId) {
        return placeholderRes(resourceId);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(Drawable drawable) {
        return placeholder(drawable);
    }

    /**
     * Every named method below calls super, never the short-named method on this, because those
     * overrides forward back to the named methods and would recurse.
     */
    @Override
    public com.bumptech.glide.f.a_2 a(m downsampleStrategy) {
        return downsample(downsampleStrategy);
    }

    /**
     * Options passed through either b(options) or a(options) end in apply and the superclass
     * a(options).
     */
    @Override
    public com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2<?> requestOptions) {
        return apply(requestOptions);
    }

    /**
     * The two listener overrides map to different superclass methods: b goes to addListener and
     * super.b, while a goes to requestListener and super.a. Swapping them changes which superclass
     * method runs.
     */
    @Override
    public com.bumptech.glide.j_2 b(com.bumptech.glide.f.g_2 requestListener) {
        return addListener(requestListener);
    }

    @Override
    public com.bumptech.glide.j_2 a() {
        return copyBuilder();
    }

    @Override
    public com.bumptech.glide.j_2 a(String string) {
        return loadString(string);
    }

    @Override
    public com.bumptech.glide.j_2 a(Uri uri) {
        return loadUri(uri);
    }

    /**
     * Accepts any model. String and Uri callers reach loadString and loadUri through their own
     * overloads instead.
     */
    @Override
    public com.bumptech.glide.j_2 a(Object model) {
        return load(model);
    }

    @Override
    public com.bumptech.glide.j_2 a(com.bumptech.glide.f.a_2 requestOptions) {
        return apply(requestOptions);
    }

    /**
     * The raw override passes any builder on. The named thumbnail method requires the same
     * TranscodeType.
     */
    @Override
    public com.bumptech.glide.j_2 a(com.bumptech.glide.j_2 thumbnail) {
        return thumbnail(thumbnail);
    }

    @Override
    public com.bumptech.glide.j_2 a(l transitionOptions) {
        return transition(transitionOptions);
    }

    @Override
    public com.bumptech.glide.j_2 a(com.bumptech.glide.f.g_2 requestListener) {
        return requestListener(requestListener);
    }


    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>)super.a(sizeMultiplier);
    }

    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.e();
    }

    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequestBuilder<TranscodeType>)super.a(skip);
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.b.j_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.a(diskCacheStrategy);
    }

    public GlideRequestBuilder<TranscodeType> priority(com.bumptech.glide.g_2 priority) {
        return (GlideRequestBuilder<TranscodeType>)super.a(priority);
    }

    public GlideRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.a(drawable);
    }

    public GlideRequestBuilder<TranscodeType> placeholderRes(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.a(resourceId);
    }

    public GlideRequestBuilder<TranscodeType> fallback(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.b(drawable);
    }

    public GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyFromCache) {
        return (GlideRequestBuilder<TranscodeType>)super.b(onlyFromCache);
    }

    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>)super.b(width, height);
    }

    public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.g_2 signature) {
        return (GlideRequestBuilder<TranscodeType>)super.a(signature);
    }

    public GlideRequestBuilder<TranscodeType> copyBuilder() {
        return (GlideRequestBuilder<TranscodeType>)super.a();
    }

    public <Y> GlideRequestBuilder<TranscodeType> set(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>)super.a(option, value);
    }

    public GlideRequestBuilder<TranscodeType> decodeAs(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>)super.a(resourceClass);
    }

    public GlideRequestBuilder<TranscodeType> downsample(m downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.a(downsampleStrategy);
    }

    public GlideRequestBuilder<TranscodeType> centerCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.f();
    }

    public GlideRequestBuilder<TranscodeType> fitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.g();
    }

    public GlideRequestBuilder<TranscodeType> centerInside() {
        return (GlideRequestBuilder<TranscodeType>)super.h();
    }

    public GlideRequestBuilder<TranscodeType> circleCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.i();
    }

    public GlideRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.a(transformation);
    }

    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.j();
    }

    public GlideRequestBuilder<TranscodeType> apply(com.bumptech.glide.f.a_2<?> requestOptions) {
        return (GlideRequestBuilder<TranscodeType>)super.a(requestOptions);
    }

    /**
     * Accepts transition options typed for TranscodeType or any supertype of it.
     */
    public GlideRequestBuilder<TranscodeType> transition(l<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>)super.a(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> requestListener(com.bumptech.glide.f.g_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)super.a(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> addListener(com.bumptech.glide.f.g_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)super.b(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> thumbnail(com.bumptech.glide.j_2<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>)super.a(thumbnailRequest);
    }

    /**
     * The cast is unchecked; the result is typed by this builder's TranscodeType, not by the
     * model.
     */
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>)super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>)super.a(string);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.a(uri);
    }
}
