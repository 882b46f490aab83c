/*
 * URL image view whose Glide requests add the shared rounded-corner transformation after the base
 * options.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestBuilder;

import ru.ok.streamer.utils.glide.RoundedCornersTransformation;

public class ImageGlideRoundedView extends ImageGlideUrlView {

    protected final RoundedCornersTransformation transformation;

    public ImageGlideRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the transformation is not created and stays null.
        transformation = isInEditMode() ? null : RoundedCornersTransformation.getInstance(context);
    }

    @NonNull
    @Override
    protected RequestBuilder<Drawable> applyOptions(@NonNull RequestBuilder<Drawable> request) {
        return super.applyOptions(request).transform(transformation);
    }
}
