/*
 * Fits a native frame size to a requested aspect ratio under a rotation snapped to quarter turns.
 * updateAspect or updateRotation store the rotation and ratio; applyAspectFit then computes the
 * size and cropped flag read by the getters, swapping the native axes first for 90 or 270.
 */
package ru.ok.media.utils;

public class AspectCropper {
    private int displayRotation;
    private int width;
    private int height;
    private int sensorRotation = -1;
    private float aspectRatio = -1;
    private boolean cropped;

    private void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public boolean updateAspect(int w, int h, int rotation) {
        float aspect = (float) w / (float) h;
        return updateRotation(rotation, aspect);
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public int getRotatedWidth() {
        return sensorRotation % 180 == 90 ? getWidth() : getHeight();
    }

    public boolean isCropped() {
        return cropped;
    }

    public boolean updateRotation(int rotation, float aspectRatio) {
        // The +3600 keeps inputs down to -3645 non-negative and the +45 rounds to the nearest
        // quarter turn: 100 gives 3745/90=41, then 3690 % 360 = 90.
        rotation = (rotation + 360 * 10 + 45) / 90 * 90 % 360;  // Snap rotation to 90
        if (sensorRotation == rotation && aspectRatio == this.aspectRatio)
            return false;
        sensorRotation = rotation;
        this.aspectRatio = aspectRatio;
        computeDisplayRotation(rotation);
        return true;
    }

    public int getWidth() {
        return width;
    }

    private void computeDisplayRotation(int rotation) {
        // For an already snapped input the result equals it, e.g. 270 gives 675/90=7, 7%4=3, then
        // 270.
        rotation = rotation + 360 + 45;
        rotation /= 90;
        rotation %= 4;
        displayRotation = rotation * 90;
    }

    public void applyAspectFit(int nativeWidth, int nativeHeight) {
        boolean horizontal = false;
        cropped = false;

        // The initial -1 ratio lands here, so the native size is kept until a ratio is set.
        if (aspectRatio <= 0) {
            setSize(nativeWidth, nativeHeight);
            return;
        }
        {
            if (aspectRatio > 0) {
                if (sensorRotation % 180 == 90) {
                    int t = nativeHeight;
                    //noinspection SuspiciousNameCombination
                    nativeHeight = nativeWidth;
                    nativeWidth = t;
                    horizontal = true;
                }
                float nativeAspect = (float) nativeWidth / (float) (nativeHeight);
                float correctedAspect = aspectRatio / nativeAspect;
                // Near the target, the shorter side grows to the exact ratio: 1280x720 at 1.7
                // gives 0.956, so height becomes (int)(1280/1.7)=752.
                if (Math.abs(correctedAspect - 1) < 0.1) {
                    if (correctedAspect > 1) {
                        nativeWidth = (int) (nativeHeight * aspectRatio);
                    } else {
                        nativeHeight = (int) (nativeWidth / aspectRatio);
                    }
                    setSize(nativeWidth, nativeHeight);
                } else {
                    // Otherwise a side shrinks: 1280x720 at 1.0 gives 0.5625, so width becomes
                    // 720; cropped marks a shrunk height when unrotated or a shrunk width when
                    // rotated.
                    if (correctedAspect > 1) {
                        nativeHeight = (int) (nativeWidth / aspectRatio);
                        if (!horizontal) {
                            cropped = true;
                        }
                    } else {
                        nativeWidth = (int) (nativeHeight * aspectRatio);
                        if (horizontal) {
                            cropped = true;
                        }
                    }
                    setSize(nativeWidth, nativeHeight);
                }
            }
        }
    }

    public int getHeight() {
        return height;
    }
}
