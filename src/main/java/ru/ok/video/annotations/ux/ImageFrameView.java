/*
 * Hosts a swappable image renderer inside a FrameLayout. The frame caches the placeholder, image
 * Uri and render info it is given, forwards each to the current renderer if there is one, and
 * replays all three onto a new renderer in setRenderer, so these setters may be called before or
 * after a renderer is attached.
 */
package ru.ok.video.annotations.ux;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ImageFrameView extends FrameLayout {
    /**
     * -1 means no placeholder has been set, so none is replayed onto a new renderer.
     */
    private int placeholderId = -1;

    private AnnotationView renderer;
    private AnnotationView.RenderInfo renderInfo = null;
    private Uri imageUri;

    public void setImage(String uri) {
        setImage(Uri.parse(uri));
    }

    public void setImage(Uri uri) {
        imageUri = uri;
        if (renderer != null) renderer.setImage(uri);
    }

    public ImageFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(AnnotationView imageRenderer) {
        // The old renderer's view is removed and the renderer reset before the new one takes its
        // place.
        if (renderer != null) {
            removeView(renderer.getView());
            renderer.reset();
        }
        renderer = imageRenderer;

        if (renderer != null) {
            if (placeholderId != -1) renderer.setPlaceholder(placeholderId);
            if (imageUri != null) renderer.setImage(imageUri);
            if (renderInfo != null) renderer.setRenderInfo(renderInfo);

            View view = renderer.getView();
            // Copies only width and height from this frame's own layout params; without params the
            // renderer view keeps its defaults until setLayoutParams is called.
            if (getLayoutParams() != null) view.setLayoutParams(createLayoutParams(getLayoutParams()));
            addView(view);
        }
    }

    private LayoutParams createLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams.width, layoutParams.height);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Keeps the renderer view the same width and height as the frame whenever the frame's
        // params change.
        LayoutParams layoutParams = createLayoutParams(params);
        if (renderer != null) renderer.getView().setLayoutParams(layoutParams);
    }

    public void setRenderInfo(AnnotationView.RenderInfo renderInfo) {
        this.renderInfo = renderInfo;
        if (renderer != null) {
            renderer.setRenderInfo(renderInfo);
        }
    }

    public void setPlaceholder(int placeholder) {
        placeholderId = placeholder;
        if (renderer != null) renderer.setPlaceholder(placeholder);
    }

    public void load() {
        if (renderer != null) {
            renderer.dismiss();
        } else {
            Log.d("ImageFrameView", "load() called on a frame w/ no renderer");
        }
    }

    /**
     * Same as load.
     */
    public void load2() {
        load();
    }
}
