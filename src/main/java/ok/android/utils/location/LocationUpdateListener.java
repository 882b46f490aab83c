/*
 * Receives each new location fix that a provider delivers.
 */
package ok.android.utils.location;

import android.location.Location;

public interface LocationUpdateListener {

    void onLocationChanged(Location location);
}
