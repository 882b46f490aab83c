/*
 * Shows a movie-link item as a row with a subtitle, an image frame, and either a play icon or a
 * duration label depending on whether the item is enabled. setItem binds the data and keeps the
 * item so that a later notifyClick can pass it, with the inherited callback and style, to the
 * ImageAnnotationListener. The layout comes from getLayoutId and the starting width from
 * getStartWidth.
 */
package ru.ok.video.annotations.ux.b.b.imageannotation;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.util.TimeFormatUtils;
import ru.ok.video.annotations.ux.util.ViewUtils;

public class ImageAnnotationView extends AnnotationItemView<MovieLinkData, MovieLink, ImageAnnotationListener> {

    private MovieLinkData annotation;

    private ImageFrameView imageFrame;
    private TextView titleView;
    private ImageView imageView;
    private TextView timeView;

    public ImageAnnotationView(Context context, Factory<AnnotationView> renderer) {
        super(context, renderer);
        // The child views are looked up right after super, so the layout named by getLayoutId must
        // already be inflated by then.
        imageFrame = findViewById(R.id.image_frame);
        titleView = findViewById(R.id.movie_title);
        imageView = findViewById(R.id.play);
        timeView = findViewById(R.id.time);

        imageFrame.setRenderer(renderer.create());
        imageFrame.setRenderInfo(new AnnotationView.RenderInfo(false, 2, getResources().getColor(R.color.text_overlay), (int) dpToPx(8.0F)));

        imageFrame.setPlaceholder(R.drawable.border_stroke);
    }

    @Override
    public final void setItem(MovieLinkData item) {
        super.setItem(item);
        this.annotation = item;

        titleView.setText(item.getSubtitle());
        // A null URL clears a recycled row's previous image and shows the placeholder again.
        if (item.getUrl() != null) {
            imageFrame.setImage(item.getUrl());
            imageFrame.load();
        } else {
            imageFrame.setImage((Uri) null);
            imageFrame.load();
            imageFrame.setPlaceholder(R.drawable.border_stroke);
        }
        // Enabled items show the play icon and hide the duration; disabled items do the reverse.
        imageView.setVisibility(item.getEnabled() ? View.VISIBLE : View.GONE);

        timeView.setVisibility(item.getEnabled() ? View.GONE : View.VISIBLE);
        if (!item.getEnabled()) {
            // Duration is in milliseconds and is truncated to whole seconds before formatting,
            // e.g. 95500 ms becomes 95.
            timeView.setText(TimeFormatUtils.formatDuration((int) TimeUnit.MILLISECONDS.toSeconds(item.getDuration())));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.av_image_annotation_view;
    }

    @Override
    public int getStartWidth() {
        return ViewUtils.dpToPx(getContext(), 300.0F);
    }

    @Override
    protected void notifyClick() {
        super.notifyClick();
        // super.notifyClick runs first; the listener is called only when one is set and an item
        // has been bound.
        if (listener != null && annotation != null)
            listener.onImageAnnotationClick(callback, style, annotation);
    }
}
