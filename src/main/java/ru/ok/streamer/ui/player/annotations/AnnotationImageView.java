package ru.ok.streamer.ui.player.annotations;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.f.h_2;

import ru.ok.streamer.utils.glide.AnnotationTransformation;
import ru.ok.video.annotations.ux.AnnotationView;

/**
 * Shows an annotation image stretched to the view bounds, since FIT_XY ignores aspect ratio.
 */
public class AnnotationImageView extends AppCompatImageView implements AnnotationView {
    private Uri imageUri;
    private RenderInfo renderInfo;

    public AnnotationImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Only stored here. Loading happens in dismiss.
     */
    @Override
    public void setImage(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void setRenderInfo(RenderInfo renderInfo) {
        this.renderInfo = renderInfo;
    }

    /**
     * Loads imageUri into this view. Options depend on renderInfo; with a null renderInfo the
     * defaults apply.
     */
    @Override
    public void dismiss() {
        final h_2 requestOptions = new h_2();
        // The field is read once, so both branches use the same object.
        RenderInfo renderInfo = this.renderInfo;
        if (renderInfo != null) {
            if (renderInfo.visible) {
                requestOptions.i();
            } else {
                requestOptions.f();
                // Arguments are padding, 0, height, width, in that order.
                requestOptions.a(new AnnotationTransformation(getContext(), renderInfo.padding, 0, renderInfo.height, renderInfo.width));
            }
        }
        ((RequestBuilder) ((RequestBuilder) Glide.with(this).h().a(requestOptions).b(true))
                .a(com.bumptech.glide.load.b.j_2.b))
                .a(imageUri)
                .a(this);
    }

    @Override
    public void reset() {

    }

    @Override
    public View getView() {
        return this;
    }
}
