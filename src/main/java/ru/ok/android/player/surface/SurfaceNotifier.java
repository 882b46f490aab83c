/*
 * Holds the current video Surface and pushes it to registered listeners. A listener gets the
 * current surface, possibly null, as soon as it is added, and gets null when removed. It is
 * notified again on each setSurface that changes the reference.
 */
package ru.ok.android.player.surface;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class SurfaceNotifier {

    private Surface surface;
    private final List<SurfaceListener> listeners = new ArrayList<>();

    public void addListener(SurfaceListener listener) {
        if (listener != null) {
            // Duplicates are allowed: a listener added twice is notified twice per change and
            // needs two removals.
            listeners.add(listener);
            listener.onSurfaceChanged(surface);
        }
    }

    public void removeListener(SurfaceListener listener) {
        if (listener != null) {
            // Null is sent even to a listener that was never added.
            listener.onSurfaceChanged(null);
            listeners.remove(listener);
        }
    }

    public void setSurface(Surface surface) {
        // Reference comparison, so setting the same Surface again sends nothing.
        if (this.surface != surface) {
            this.surface = surface;
            notifySurfaceChanged();
        }
    }

    private void notifySurfaceChanged() {
        for (SurfaceListener listener : listeners) {
            listener.onSurfaceChanged(surface);
        }
    }

    public interface SurfaceListener {
        void onSurfaceChanged(Surface surface);
    }
}
