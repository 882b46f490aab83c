/*
 * Supplies locations from the Google Play services fused location API through one GoogleApiClient
 * built in the constructor. connect, disconnect and isConnected delegate to that client, and an
 * optional listener is told when it connects. getLastLocation blocks while connecting and returns
 * the cached fix, optionally starting a one-shot request when none exists. requestLocationUpdates
 * streams high-accuracy fixes only if the client is already connected, so connect must come first.
 */
package ok.android.utils.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

import ru.ok.json2.DebugLog;

public class PlayServicesLocationProvider implements LocationProvider {

    /**
     * Single callback shared by every provider instance; it receives the one-shot request started
     * in getLastLocation.
     */
    private static final LocationCallback locationCallback = new LocationCallback();

    private final GoogleApiClient apiClient;
    /**
     * Overwritten by each getLastLocation call that starts a one-shot request.
     */
    private PendingResult<Status> pendingResult;

    public PlayServicesLocationProvider(final Context context, final LocationConnectionListener listener) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API);

        // Held weakly so the client's callback does not keep the listener alive; once it is
        // collected, onConnected does nothing.
        final WeakReference<LocationConnectionListener> listenerRef = new WeakReference<LocationConnectionListener>(listener);

        // With a null listener, no connection callbacks are registered.
        if (listener != null) {
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    LocationConnectionListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onConnected();
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
        }

        apiClient = builder.build();
    }

    @Override
    public boolean isConnected() {
        return apiClient.isConnected();
    }

    @Override
    public void connect() {
        apiClient.connect();
    }

    @Override
    public void disconnect() {
        apiClient.disconnect();
    }

    @Override
    public Location getLastLocation(Context context, boolean requestIfMissing, boolean checkSystemPermissions) {
        // Only coarse location permission is checked, and only when asked; without it, null comes
        // back before any connection attempt.
        if (checkSystemPermissions && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        long t1 = System.currentTimeMillis();
        // blockingConnect waits until the client connects or fails, so this method must not run on
        // the main thread.
        ConnectionResult connectionResult = apiClient.blockingConnect();
        DebugLog.debug("connection time: " + (System.currentTimeMillis() - t1));

        if (connectionResult.isSuccess()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // если не смогли получить локацию, делаем запрос на обновление
            //noinspection ConstantConditions
            if (location == null && requestIfMissing) {
                // With no cached fix, asks for a single balanced-power update on the main looper
                // so a later call can find one; this call still returns null.
                LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setNumUpdates(1);
                pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationCallback, Looper.getMainLooper());
            }
            return location;
        } else {
            DebugLog.error("failed to connect to google api");
            return null;
        }
    }

    @Override
    public void requestLocationUpdates(final LocationUpdateListener listener) {
        // When the client is not connected, the request is dropped with no retry.
        if (apiClient != null && apiClient.isConnected()) {
            LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Each fix from the fused API is forwarded to the caller's listener through
            // notifyLocation.
            LocationListener fusedLocationListener = location -> notifyLocation(listener, location);

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, fusedLocationListener);
        }
    }

    private static void notifyLocation(LocationUpdateListener listener, Location location) {
        listener.onLocationChanged(location);
    }
}
