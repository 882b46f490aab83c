/*
 * Image view for an annotation. It stores the image URI and render info through setters and loads
 * the picture with Glide when dismiss is called. The render info picks the crop: when visible is
 * set the image gets a circle crop, otherwise a center crop followed by AnnotationTransformation.
 * Loads skip both Glide's memory and disk caches, so each call fetches the image again.
 */
package ru.ok.streamer.ui.player.annotations;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ru.ok.streamer.utils.glide.AnnotationTransformation;
import ru.ok.video.annotations.ux.AnnotationView;

public class AnnotationImageView extends AppCompatImageView implements AnnotationView {
    private Uri imageUri;
    private RenderInfo renderInfo;

    public AnnotationImageView(Context context) {
        super(context);
        // FIT_XY stretches the bitmap to the view bounds, ignoring the aspect ratio.
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public void setImage(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void setRenderInfo(RenderInfo renderInfo) {
        this.renderInfo = renderInfo;
    }

    @Override
    public void dismiss() {
        final RequestOptions requestOptions = new RequestOptions();
        RenderInfo renderInfo = this.renderInfo;
        // Without render info, no crop or transform is applied.
        if (renderInfo != null) {
            if (renderInfo.visible) {
                requestOptions.circleCrop();
            } else {
                requestOptions.centerCrop();
                // Arguments are passed in the order padding, 0, height, width.
                requestOptions.transform(new AnnotationTransformation(getContext(), renderInfo.padding, 0, renderInfo.height, renderInfo.width));
            }
        }
        // into(this) replaces any placeholder set earlier through setPlaceholder once the bitmap
        // arrives.
        Glide.with(this).asBitmap().apply(requestOptions).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(imageUri)
                .into(this);
    }

    @Override
    public void setPlaceholder(int placeholder) {
        setImageResource(placeholder);
    }

    @Override
    public void reset() {

    }

    @Override
    public View getView() {
        return this;
    }
}
