/*
 * URL image view whose Glide requests add a circular crop after the base options. clearImage
 * cancels any load bound to this view through Glide.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class ImageGlideCircleView extends ImageGlideUrlView {

    public ImageGlideCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @NonNull
    @Override
    protected RequestBuilder<Drawable> applyOptions(@NonNull RequestBuilder<Drawable> request) {
        return super.applyOptions(request).circleCrop();
    }

    public void clearImage() {
        Glide.with(getContext()).clear(this);
    }
}
