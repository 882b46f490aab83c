package ru.ok.streamer.ui.camera;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * Watches the device orientation sensor and runs the callback when the display rotation has
 * changed since the last event (the camera preview then has to be rotated), including turns of
 * 180 degrees that bring no configuration change.
 */
class CameraOrientationListener extends OrientationEventListener {
    private final WindowManager windowManager;
    private final Runnable onRotationChanged;
    private int lastRotation = -1;

    CameraOrientationListener(Context context, Runnable onRotationChanged) {
        super(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.onRotationChanged = onRotationChanged;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN || windowManager == null) {
            return;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation != lastRotation) {
            // The first reading only records the starting rotation.
            boolean changed = lastRotation != -1;
            lastRotation = rotation;
            if (changed) {
                onRotationChanged.run();
            }
        }
    }
}
