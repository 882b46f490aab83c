/*
 * Computes rotations in degrees for camera output: recording uses the camera rotation alone,
 * preview subtracts the display rotation and mirrors the result for a front camera.
 */
package ru.ok.media.utils;

public class RotationCalculator {

    private int displayRotation;

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public int getRecordingRotation(int cameraRotation, boolean cameraFacingFront, boolean skipRotation) {
        // Adding 3600 keeps the result non-negative for inputs down to -3600, e.g. -90 becomes
        // 270.
        return skipRotation ? 0 : (cameraRotation + 360 * 10) % 360;
    }

    public int getPreviewRotation(int cameraRotation, boolean cameraFacingFront, boolean skipRotation) {
        if (skipRotation) return 0;
        int result = cameraRotation - displayRotation;
        // E.g. camera 270, display 90, front: 270 - 90 = 180, mirrored to 0.
        if (cameraFacingFront) result = 180 - result;
        result = (result + 360 * 10) % 360;
        return result;
    }
}
