/*
 * Counts tick calls and logs the count under the FPS tag about once a second, then starts a new
 * window.
 */
package ru.ok.media.utils;

import android.util.Log;

public class FpsCounter {
    private long lastTimestamp = System.currentTimeMillis();
    private int frameCount = 0;

    public void tick() {
        long now = System.currentTimeMillis();
        if (now - 1000 >= lastTimestamp) {
            Log.i("FPS", "fps: " + frameCount);
            frameCount = 0;
            lastTimestamp = now;
        }
        // Counted after any reset, so the tick that logs opens the next window.
        frameCount++;
    }
}
