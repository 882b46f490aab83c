/*
 * Runs a callback when the display rotation jumps straight to its opposite (0 to 180 or 90 to 270,
 * either way) between two orientation sensor events. The constructor seeds lastRotation from the
 * display, and each sensor event compares the current rotation against it and then overwrites it.
 * Events arrive only after the caller enables the listener.
 */
package ru.ok.streamer.ui.camera;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

public class Flip180DegreesHelper extends OrientationEventListener {

    private int lastRotation;
    private final Display display;
    private final Runnable callback;

    public Flip180DegreesHelper(Activity context, Runnable callback) {
        super(context);
        this.callback = callback;
        display = context.getWindowManager().getDefaultDisplay();
        lastRotation = display.getRotation();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int rotation = display.getRotation();
        // Example: last ROTATION_90, now ROTATION_270 runs the callback, while 90 to 0 does not;
        // since lastRotation updates on every event, turning 0, 90, 180 in quarter steps never
        // fires.
        if (rotation != lastRotation && isOpposite(lastRotation, rotation)) {
            Log.d("Flip180DegreesHelper", "onOrientationChanged: ");
            callback.run();
        }
        lastRotation = rotation;
    }

    /**
     * Symmetric check: true only for the pairs 0/180 and 90/270 in either order.
     */
    private boolean isOpposite(int rotation1, int rotation2) {
        if (rotation1 == Surface.ROTATION_0 && rotation2 == Surface.ROTATION_180 || rotation2 == Surface.ROTATION_0 && rotation1 == Surface.ROTATION_180) {
            return true;
        }
        if (rotation1 == Surface.ROTATION_90 && rotation2 == Surface.ROTATION_270 || rotation2 == Surface.ROTATION_90 && rotation1 == Surface.ROTATION_270) {
            return true;
        }
        return false;
    }
}
