/*
 * Defines the contract a map screen uses to drive a map: lifecycle calls forwarded from the host
 * fragment, camera moves, marker updates split into online and offline sets, location and Play
 * services helpers, and a LiveData stream of MapEvent values wrapped in Event for observers.
 */
package ok.android.utils.map;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import ok.android.utils.Event;

import ru.ok.video.geo.GeoNode;

public interface MapController {

    interface MapEvent {
    }

    void onViewCreated(View view, Bundle savedInstanceState);

    LiveData<Event<MapController.MapEvent>> getEventsLiveData();

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void moveCamera(double lat, double lon, int zoom);

    void animateCamera(double lat, double lon, int zoom);

    void updateMarkers(SparseArray<GeoNode> geoNodes, boolean isOnline);

    boolean hasSelectedMarker();

    void setMyLocationEnabled(boolean hasLocationPermission);

    boolean needsPlayServicesUpdate(FragmentActivity activity);

    void openPlayServicesStore(Fragment fragment);
}
