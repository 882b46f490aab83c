/*
 * Computes how camera frames must be rotated for display from the camera's own rotation and the
 * activity's current screen rotation, and reports whether the activity is in portrait. The
 * activity is queried on each call, so results follow later screen rotations.
 */
package ru.ok.media.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;

import ru.ok.media.camera.CameraDevice;

/**
 * Общие вещи, связанные с ориентацией камеры, например, получение ориентации камеры для рендеринга и т.п.
 */
public class CameraOrientation {
    private final Activity activity;

    public CameraOrientation(Activity activity) {
        this.activity = activity;
    }

    public int computeDisplayOrientation(CameraDevice camera) {
        if (camera == null) {
            throw new IllegalArgumentException("invalid camera: null");
        }

        // USB cameras get no rotation correction.
        if (camera.isUsb()) {
            return 0;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = rotationToDegrees(rotation);

        // Adding 360 keeps the sum non-negative before the modulo; e.g. camera rotation 90 with
        // the screen at 270 gives (90+360-270)%360 = 180.
        return (camera.getDisplayRotation() + 360 - degrees) % 360;
    }

    public boolean isPortrait() {
        Configuration config = activity.getResources().getConfiguration();

        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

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
        }

        return 0;
    }
}
