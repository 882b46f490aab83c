/*
 * Scales a size to fit a bounding box while keeping its aspect ratio, first swapping the
 * original's sides when its orientation differs from the box's.
 */
package ru.ok.media.utils;

public class AspectRatioUtils {

    public static Size2 fitSize(Size2 original, int maxWidth, int maxHeight) {

        int originalHeight = original.getHeight();
        int originalWidth = original.getWidth();

        if ((maxHeight > maxWidth) != (originalHeight > originalWidth)) {
            int tempValue = originalHeight;
            originalHeight = originalWidth;
            originalWidth = tempValue;
        }

        // Width is fitted first in integer math: 1920x1080 into 640x480 gives height 640*1080/1920
        // = 360, which fits 480, so the result is 640x360.
        int scaledHeight = maxWidth * originalHeight / originalWidth;
        int scaledWidth = scaledHeight > maxHeight ? originalWidth * maxHeight / originalHeight : maxWidth;
        scaledHeight = scaledHeight > maxHeight ? maxHeight : scaledHeight;

        return new Size2(scaledWidth, scaledHeight);
    }
}
