// Stand-in for Google Play services on the host (Robolectric has none, and its shadows-playservices is not served):
// the app's checks (GoogleApiAvailability.isGooglePlayServicesAvailable) hear that Play services are available, as on a
// device that has them. AppTestRunner applies it to the app tests and the start command (StartApp).
package ru.ok.live.stub;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
