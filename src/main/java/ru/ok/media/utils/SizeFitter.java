package ru.ok.media.utils;

public class SizeFitter {
    /**
     * Swaps source sides so its orientation matches the target, then fits the aspect. Example:
     * 1280x720 into 1080x1920 gives 1080x1920.
     */
    public static FrameSize fitInto(FrameSize source, int width, int height) {
        int scaledWidth = source.getHeight();
        int scaledHeight = source.getWidth();

        final boolean sourcePortrait = scaledWidth > scaledHeight;
        final boolean targetPortrait = height > width;

        if (sourcePortrait != targetPortrait) {
            int c = scaledWidth;
            scaledWidth = scaledHeight;
            scaledHeight = c;
        }

        // what if limited by width:
        int outHeight = width * scaledWidth / scaledHeight;
        if (outHeight > height) {
            // limited by height
            width = scaledHeight * height / scaledWidth;
        } else {
            // limited by width
            height = outHeight;
        }

        return new FrameSize(width, height);
    }
}
