/*
 * Image view that loads a url with Glide only while attached to a window. loadUrl either starts
 * the request at once or stores the url and placeholder until onAttachedToWindow. Subclasses add
 * transformations through applyOptions, and an optional listener can adjust each built request
 * before it is bound. A second listener runs after every setImageDrawable, including those Glide
 * makes.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class ImageGlideUrlView extends AppCompatImageView {

    public interface GlideRequestListener {
        void onRequestCreated(@NonNull ImageGlideUrlView imageView, @NonNull RequestBuilder<Drawable> request);
    }

    private GlideRequestListener requestListener;
    private boolean attached;
    private boolean pendingLoad;
    private String pendingUrl = null;
    private int pendingStubRes = 0;
    private Runnable imageDrawableListener;

    public ImageGlideUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGlideRequestListener(@Nullable GlideRequestListener listener) {
        this.requestListener = listener;
    }

    public void setUrl(String url) {
        loadUrl(url, 0);
    }

    public void loadUrl(String url, @DrawableRes int stubRes) {
        // A non-empty url containing "stub", given together with a stub resource, skips Glide. Any
        // pending or running load is dropped and the resource is shown directly.
        if (!TextUtils.isEmpty(url) && url.contains("stub") && stubRes != 0) {
            pendingLoad = false;
            Glide.with(getContext().getApplicationContext()).clear(this);
            setImageResource(stubRes);
            return;
        }
        if (attached) {
            loadNow(url, stubRes);
        } else {
            // Only the latest call is kept: another loadUrl before attachment overwrites the
            // pending url and placeholder.
            pendingLoad = true;
            pendingUrl = url;
            pendingStubRes = stubRes;
        }
    }

    private void loadNow(String url, @DrawableRes int stubRes) {
        // Uses the application context, so the request is not tied to an activity's lifecycle. A
        // stubRes of 0 sets no placeholder.
        RequestBuilder<Drawable> request = Glide.with(getContext().getApplicationContext())
                .load(url)
                .placeholder(stubRes);
        request = applyOptions(request);
        if (requestListener != null) {
            requestListener.onRequestCreated(this, request);
        }
        request.into(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (pendingLoad) {
            pendingLoad = false;
            loadNow(pendingUrl, pendingStubRes);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching does not cancel a running request; it only defers loads issued after this
        // point.
        attached = false;
    }

    @NonNull
    protected RequestBuilder<Drawable> applyOptions(@NonNull RequestBuilder<Drawable> request) {
        return request;
    }

    public void setSetImageDrawableListener(Runnable imageDrawableListener) {
        this.imageDrawableListener = imageDrawableListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (imageDrawableListener != null) {
            imageDrawableListener.run();
        }
    }
}
