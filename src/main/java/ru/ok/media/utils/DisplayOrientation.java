/*
 * Works out how far camera frames must be rotated to match the current screen rotation of an
 * Activity. It also reports whether the Activity is in portrait orientation.
 */
package ru.ok.media.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;

import ru.ok.media.camera.CameraDevice;

public class DisplayOrientation {
    private final Activity activity;

    public DisplayOrientation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Turns a Surface rotation constant into degrees. Unknown values count as 0.
     */
    private int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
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

    public int computeCameraOffset(CameraDevice camera) {
        if (camera == null) {
            throw new IllegalArgumentException("invalid camera: null");
        }
        // USB cameras always get an offset of 0, regardless of screen rotation.
        if (camera.isUsb()) {
            return 0;
        }
        int rotation = rotationToDegrees(activity.getWindowManager().getDefaultDisplay().getRotation());
        // Adding 360 keeps the result non-negative. For example, camera rotation 90 with screen
        // rotation 270 gives (360+90-270)%360 = 180.
        return (360 + camera.getDisplayRotation() - rotation) % 360;
    }

    public boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
