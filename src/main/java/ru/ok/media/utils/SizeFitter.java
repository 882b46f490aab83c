/*
 * Scales a frame size to the largest size that fits a target box with the same aspect ratio, first
 * swapping the source sides to match the box's orientation.
 */
package ru.ok.media.utils;

public class SizeFitter {
    public static FrameSize fitInto(FrameSize source, int width, int height) {
        int sourceHeight = source.getHeight();
        int sourceWidth = source.getWidth();

        final boolean sourcePortrait = sourceHeight > sourceWidth;
        final boolean targetPortrait = height > width;

        if (sourcePortrait != targetPortrait) {
            int temp = sourceHeight;
            sourceHeight = sourceWidth;
            sourceWidth = temp;
        }

        // what if limited by width:
        int outHeight = width * sourceHeight / sourceWidth;
        // E.g. 1920x1080 into 1280x1280: outHeight 720 fits, giving 1280x720; into 1280x600 it
        // exceeds, so width becomes 1920*600/1080 = 1066.
        if (outHeight > height) {
            // limited by height
            width = sourceWidth * height / sourceHeight;
        } else {
            // limited by width
            height = outHeight;
        }

        return new FrameSize(width, height);
    }
}
