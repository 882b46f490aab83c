/*
 * Hosts a swappable image renderer inside a frame, remembering the image, placeholder and render
 * info so they can be applied to whichever renderer is set later. Each setter stores its value and
 * forwards it to the current renderer if any. setRenderer releases the old renderer, replays the
 * stored values onto the new one and adds its view as a child, sized from this frame's layout
 * params.
 */
package ru.ok.video.annotations.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.ok.video.annotations.ux.ImageRenderer;

public class ImageFrameView extends FrameLayout {

    private Uri imageUri;
    private ImageRenderer renderer;
    /**
     * -1 means no placeholder was set, so setRenderer skips it.
     */
    private int placeholderRes = -1;
    private ImageRenderer.RenderInfo renderInfo = null;

    public ImageFrameView(Context context) {
        super(context);
    }

    public ImageFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Copies only width and height; margins and other fields of the source are dropped.
     */
    private LayoutParams toFrameParams(ViewGroup.LayoutParams src) {
        return new LayoutParams(src.width, src.height);
    }

    /**
     * Without a renderer nothing loads and only a debug log is written.
     */
    public void load2() {
        if (renderer != null) {
            renderer.load();
        } else {
            Log.d("ImageFrameView", "load() called on a frame w/ no renderer");
        }
    }

    public void setImage(Uri uri) {
        imageUri = uri;
        if (renderer != null) {
            renderer.setImage(imageUri);
        }
    }

    public void setImage(String uri) {
        setImage(Uri.parse(uri));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The renderer's child view follows this frame's size, and super keeps the params so a
        // later setRenderer can copy them.
        super.setLayoutParams(params);
        LayoutParams frameParams = toFrameParams(params);
        if (renderer != null) {
            renderer.getView().setLayoutParams(frameParams);
        }
    }

    public void setPlaceholder(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        if (renderer != null) {
            renderer.setPlaceholder(placeholderRes);
        }
    }

    public void setRenderInfo(ImageRenderer.RenderInfo renderInfo) {
        this.renderInfo = renderInfo;
        if (renderer != null) {
            renderer.setRenderInfo(renderInfo);
        }
    }

    public void setRenderer(ImageRenderer r) {
        // The old renderer's view is removed and the renderer released before the new one is
        // stored; passing null leaves the frame empty.
        if (renderer != null) {
            removeView(renderer.getView());
            renderer.release();
        }
        renderer = r;

        if (renderer != null) {
            if (placeholderRes != -1) {
                renderer.setPlaceholder(placeholderRes);
            }
            if (imageUri != null) {
                renderer.setImage(imageUri);
            }
            if (renderInfo != null) {
                renderer.setRenderInfo(renderInfo);
            }

            // Copies this frame's layout params when present; setLayoutParams applies them later otherwise.
            ViewGroup.LayoutParams ownParams = getLayoutParams();
            View view = renderer.getView();
            if (ownParams != null) {
                view.setLayoutParams(toFrameParams(ownParams));
            }
            addView(view);
        }
    }
}
