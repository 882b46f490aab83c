/*
 * Picks the camera preview size closest to the requested size. When the camera reports a preferred
 * video preview size at least 500 wide, only sizes within about 1% of its aspect ratio are
 * considered. If no size qualifies, the preferred video size is used instead, when one is kept.
 */
package com.android.grafika;

import android.hardware.Camera;
import android.util.Log;

import ru.ok.media.utils.Size2;

public class PreviewSizeChooser {
    public static void setBestPreviewSize(Camera.Parameters parameters, Size2 requestedSize) {
        Camera.Size videoSize = parameters.getPreferredPreviewSizeForVideo();
        if (videoSize != null) {
            Log.d("Grafika", "Camera preferred preview size for video is " + videoSize.width + "x" + videoSize.height);
            if (videoSize.width < 500) {
                videoSize = null;
            }
        }

        int bestScore = Integer.MAX_VALUE;
        Camera.Size best = null;

        int width = requestedSize.getWidth();
        int height = requestedSize.getHeight();

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (videoSize != null) {
                // Scales the candidate to the preferred width. With a preferred size of 1920x1080,
                // candidate 640x480 gives 1440, which is off by 360, more than the 10 allowed, so
                // it is skipped.
                int h = videoSize.width * size.height / size.width;
                if (Math.abs(h - videoSize.height) > videoSize.height / 100) continue;
            }
            // Both differences are divided by the requested width, in per-mille units. For
            // 1280x720 requested, 1920x1080 scores 640*1000/1280 + 360*1000/1280 = 500 + 281 =
            // 781, and the lowest score wins.
            int score =
                Math.abs(size.width - width) * 1000 / width +
                Math.abs(size.height- height) * 1000 / width;
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }

        if (best != null) {
            Log.i("Grafika", "Setting preview size to " + best.width + "x" + best.height +
                " (requested " + width + "x" + height + ")");
            parameters.setPreviewSize(best.width, best.height);
        } else {
            Log.w("Grafika", "Unable to set preview size to " + width + "x" + height);
            if (videoSize != null) {
                parameters.setPreviewSize(videoSize.width, videoSize.height);
            }
        }
    }
}
