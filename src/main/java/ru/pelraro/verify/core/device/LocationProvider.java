/*
 * Supplies a Location on demand; how it is obtained depends on each implementation.
 */
package ru.pelraro.verify.core.device;

import android.location.Location;

public interface LocationProvider {
    Location getLocation();
}
