/*
 * Works out the rotation in degrees to apply to a camera's image by subtracting the current
 * display rotation from the camera's own display rotation, and reports whether the activity is in
 * portrait.
 */
package ru.ok.media.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;

import ru.ok.media.camera.CameraDevice;

public class CameraOrientationHelper {
    private final Activity activity;

    public CameraOrientationHelper(Activity activity) {
        this.activity = activity;
    }

    public int getCameraRotation(CameraDevice camera) {
        if (camera == null) {
            throw new IllegalArgumentException("invalid camera: null");
        }
        // USB cameras skip display compensation and always report 0.
        if (camera.isUsb()) {
            return 0;
        }
        int defaultDisplayRotate = surfaceRotationToDegrees(activity.getWindowManager().getDefaultDisplay().getRotation());
        // Adding 360 keeps the difference non-negative before the modulo, e.g. camera 90 with
        // display ROTATION_270 gives (90 + 360 - 270) % 360 = 180.
        return (camera.getDisplayRotation() + 360 - defaultDisplayRotate) % 360;
    }

    public boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int surfaceRotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;

        }
    }
}
