/*
 * Contract for an image view: it takes an image Uri, a placeholder and render settings, and has
 * load, getView and release methods.
 */
package ru.ok.video.annotations.ux;

import android.net.Uri;
import android.view.View;

public interface ImageRenderer {

    void load();

    void setImage(Uri imageUri);

    void setPlaceholder(int placeholder);

    void setRenderInfo(RenderInfo renderInfo);

    View getView();

    void release();

    /**
     * Render settings bundle; its four fields are final and set only by the constructor.
     */
    public static class RenderInfo {
        public final boolean clipToBounds;
        public final int offsetX;
        public final int offsetY;
        public final int duration;

        public RenderInfo(boolean clipToBounds, int offsetX, int offsetY, int duration) {
            this.clipToBounds = clipToBounds;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.duration = duration;
        }

    }
}
