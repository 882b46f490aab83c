/*
 * Keeps the video rotation, snapped to a quarter turn, and a stored ratio, and uses them to size a
 * frame so its proportion matches that ratio. Until setRotationAndRatio is called, the ratio is
 * -1, scaleSize returns its input unchanged and isAspectMismatched returns false.
 */
package ru.ok.android.player.surface;

import android.util.Pair;

import ru.ok.android.video.model.ResizeMode;

public class VideoAspectCalculator {

    private int rotationDegrees = -1;
    private float pixelAspectRatio = -1;
    private int normalizedRotation;

    public boolean setRotationAndRatio(int rotationDegrees, float pixelAspectRatio) {
        // Rounds to the nearest quarter turn. For example, -100 gives (3600-100+45)/90 = 39, 39*90
        // = 3510, and 3510 % 360 = 270. The 3600 offset keeps inputs down to -3645 non-negative
        // before division.
        int newRotationDegrees = ((3600 + rotationDegrees + 45) / 90 * 90) % 360; // valid rotations are 0/90/180/270
        // The first call always returns true, because no snapped rotation equals the initial -1.
        if (this.rotationDegrees != newRotationDegrees || pixelAspectRatio != this.pixelAspectRatio) {
            this.rotationDegrees = newRotationDegrees;
            this.pixelAspectRatio = pixelAspectRatio;
            updateRotation(newRotationDegrees);
            return true;
        }
        return false;
    }

    private void updateRotation(int rotationDegrees) {
        // The input is already 0, 90, 180 or 270, and each maps to itself; for example, 270 gives
        // 675/90 = 7, 7 % 4 = 3, 3*90 = 270.
        normalizedRotation = ((360 + rotationDegrees + 45) / 90 % 4) * 90; // valid rotations are 0/90/180/270
    }

    public int getRotation() {
        return normalizedRotation;
    }

    public Pair<Integer, Integer> scaleSize(int width, int height, ResizeMode resizeMode) {
        if (pixelAspectRatio <= 0f) {
            return new Pair<>(width, height);
        }

        int scaledWidth;
        int scaledHeight;
        // For quarter-turn rotations the frame sides are swapped before comparing with the ratio.
        if (rotationDegrees % 180 == 90) {
            scaledHeight = width;
            scaledWidth = height;
        } else {
            scaledWidth = width;
            scaledHeight = height;
        }

        float ratio = pixelAspectRatio / ((float) scaledWidth / (float) scaledHeight) - 1f;
        // Within a 10% gap the frame grows one side to match. Beyond that gap the opposite side
        // shrinks instead. For example, a ratio of 1.778 with 640x480 gives a gap of 0.333, so the
        // height becomes about 360; with 640x370 the gap is about 0.028, so the width becomes
        // 370*1.778 = 657.
        if (Math.abs(ratio) < 0.1) {
            if (ratio > 0) {
                scaledWidth = (int) ((float) scaledHeight * pixelAspectRatio);
            } else {
                scaledHeight = (int) ((float) scaledWidth / pixelAspectRatio);
            }
        } else if (!(ratio > 0)) {
            scaledWidth = (int) ((float) scaledHeight * pixelAspectRatio);
        } else {
            scaledHeight = (int) ((float) scaledWidth / pixelAspectRatio);
        }

        // Zero sides skip the crop branch, so the aspect division below never divides by zero.
        if (resizeMode == ResizeMode.CROP && scaledWidth != 0 && scaledHeight != 0) {
            float scaledAspect = (float) scaledWidth / scaledHeight;
            // For example, in CROP, 640x480 scaled to 640x360 keeps the width, finds 360 < 480,
            // and so returns 853x480, keeping the original height.
            if (scaledWidth < width) {
                height = (int) (width / scaledAspect);
            } else if (scaledHeight < height) {
                width = (int) (scaledAspect * height);
            } else {
                width = scaledWidth;
                height = scaledHeight;
            }
        } else {
            width = scaledWidth;
            height = scaledHeight;
        }

        return new Pair<>(width, height);
    }

    public int getRawRotation() {
        return rotationDegrees;
    }

    /**
     * Returns true only for a gap of at least 10%, and the direction counts by rotation: a ratio
     * above the frame's proportion counts only when unrotated, and one below it only when rotated.
     */
    public boolean isAspectMismatched(int width, int height) {
        boolean rotated;
        if (!(pixelAspectRatio > 0f)) {
            return false;
        }

        rotated = rotationDegrees % 180 == 90;
        if (rotated) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        float videoAspect = (float) width / (float) height;
        float ratio = pixelAspectRatio / videoAspect;
        float ratio_mark = ratio - 1f;
        float threshold = 0.1f;

        // The negated test also returns false when the gap is NaN, as with a 0x0 frame.
        if (!(Math.abs(ratio_mark) >= threshold)) {
            return false;
        } else if (ratio_mark > 0) {
            return !rotated;
        } else {
            return rotated;
        }
    }
}
