/*
 * Defines an annotation's on-screen view. Callers get the Android View, give it an image URI, a
 * placeholder resource and sizing through RenderInfo, and dismiss it. Progress and reset do
 * nothing unless an implementation overrides them.
 */
package ru.ok.video.annotations.ux;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AnnotationView {

    /**
     * Holds visibility, size and padding together, with final fields, for setRenderInfo.
     */
    class RenderInfo {
        public final boolean visible;
        public final int width;
        public final int height;
        public final int padding;

        public RenderInfo(boolean visible, int width, int height, int padding) {
            this.visible = visible;
            this.width = width;
            this.height = height;
            this.padding = padding;
        }
    }

    View getView();

    void dismiss();

    void setImage(@Nullable Uri uri);

    void setRenderInfo(@NonNull RenderInfo info);

    /**
     * Drawable resource shown until the image is loaded.
     */
    void setPlaceholder(int placeholder);

    default void setProgress(int progress) {
    }

    default void reset() {
    }
}
