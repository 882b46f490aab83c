/*
 * Forwards location updates to a listener held only by weak reference, so registering this wrapper
 * does not keep the listener alive; once it is collected, updates are silently dropped.
 */
package ru.ok.streamer.ui.camera;

import android.location.Location;

import java.lang.ref.WeakReference;

import ok.android.utils.location.LocationUpdateListener;

class WeakLocationListener implements LocationUpdateListener {

    final WeakReference<LocationUpdateListener> listenerRef;

    WeakLocationListener(LocationUpdateListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUpdateListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

}
