/*
 * Source of device locations; call connect before requestLocationUpdates, since a disconnected
 * provider may drop the request.
 */
package ok.android.utils.location;

import android.content.Context;
import android.location.Location;

public interface LocationProvider {
    Location getLastLocation(Context context, boolean requestIfMissing, boolean checkPermission);

    void requestLocationUpdates(LocationUpdateListener listener);

    boolean isConnected();

    void connect();

    void disconnect();
}
