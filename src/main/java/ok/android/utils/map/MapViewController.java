/*
 * Drives a Google Maps MapView and reports what happens on it through a LiveData of one-shot Event
 * values. The host forwards onViewCreated and lifecycle calls; onViewCreated requests the map, and
 * onMapReady stores it, wires the listeners and posts MapReadyEvent. After that, updateMarkers
 * diffs clusters of GeoNode against one item list for online markers and one for offline markers,
 * removing vanished ones and sliding or fading in new ones. Marker clicks select an item and
 * centre the camera, and other camera moves are posted as the visible rectangle. Until the map is
 * stored, calls that guard on it do nothing.
 */
package ok.android.utils.map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ok.android.utils.Event;
import ok.android.utils.map.events.CameraMovedEvent;
import ok.android.utils.map.events.LocationPermissionMissingEvent;
import ok.android.utils.map.events.MapReadyEvent;
import ok.android.utils.map.events.MarkerDeselectedEvent;
import ok.android.utils.map.events.MarkerSelectedEvent;
import ok.android.utils.map.events.SelectedMarkerRemovedEvent;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.android.util.function.Function;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.movies.BadgeRenderer;
import ru.ok.streamer.ui.movies.NoInfoWindowAdapter;
import ru.ok.streamer.ui.movies.list.MovieIndex;
import ru.ok.streamer.ui.movies.list.PendingMovie;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.video.geo.GeoNode;
import ru.ok.video.geo.GeoRectangle;

public class MapViewController implements
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback, MapController {

    /**
     * Held weakly so this controller does not keep the view alive. Every use copies it into a
     * local and returns early once the view is gone, and onViewCreated must run first because the
     * reference itself is set there.
     */
    private WeakReference<MapView> mapView;
    /**
     * Null until onMapReady runs with a view that still exists and an Activity context; methods
     * that guard on it ignore calls until then.
     */
    private GoogleMap map;
    /**
     * Values are posted with setValue, so posting methods run on the main thread, and active
     * observers receive each value before setValue returns.
     */
    private MutableLiveData<Event<MapEvent>> events;
    /**
     * Set just before a selection animates the camera, so that the next onCameraChange is
     * swallowed instead of being reported as a user move.
     */
    private boolean ignoreCameraMove;
    /**
     * Marker of the currently selected item; null when nothing is selected.
     */
    private Marker selectedMarker;
    private BadgeRenderer iconFactory;
    /**
     * Items whose markers are on the map, one list per set; updateMarkers keeps each list in step
     * with the markers it adds or removes.
     */
    private final List<PendingMovie> onlineItems;
    private final List<PendingMovie> offlineItems;
    /**
     * Called with true each time the my-location button is pressed; its result decides whether the
     * click is consumed.
     */
    private Function<Boolean, Boolean> permissionCheck;

    @Override
    public LiveData<Event<MapEvent>> getEventsLiveData() {
        // Exposes the same MutableLiveData as getEvents, typed read-only.
        return getEvents();
    }

    public MapViewController(Context context, Function<Boolean, Boolean> permissionCheck) {
        events = new MutableLiveData<>();
        onlineItems = new ArrayList<>();
        offlineItems = new ArrayList<>();
        // BadgeRenderer builds marker bitmaps from a node's count and the online flag in
        // updateMarkers.
        iconFactory = new BadgeRenderer(context);
        this.permissionCheck = permissionCheck;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView = new WeakReference<>(view.findViewById(R.id.map));
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("map-bundle");
        }

        // MapView needs onCreate before getMapAsync, which later calls back onMapReady on this
        // object.
        mapViewLocal.onCreate(mapViewBundle);
        mapViewLocal.getMapAsync(this);
    }

    @Override
    public void onStart() {
        // Forwards to the MapView only while it still exists; the host calls these in lifecycle
        // order after onViewCreated.
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        mapViewLocal.onStart();
    }

    @Override
    public void onResume() {
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        mapViewLocal.onResume();
    }

    @Override
    public void onPause() {
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        mapViewLocal.onPause();
    }

    @Override
    public void onDestroy() {
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        mapViewLocal.onDestroy();
    }

    /**
     * Returns the mutable stream itself, so holders of this class can also post events.
     */
    public MutableLiveData<Event<MapEvent>> getEvents() {
        return events;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        Context context = mapViewLocal.getContext();
        if (context == null) {
            return;
        }

        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // The map is stored before any event is posted, because observers run inside setValue and
        // may call moveCamera or updateMarkers right away.
        this.map = map;
        // Both fine and coarse location must be granted to enable the my-location layer now;
        // otherwise observers get LocationPermissionMissingEvent and can call setMyLocationEnabled
        // later.
        boolean allPermitted = PermissionUtils.hasAllPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (allPermitted) {
            this.map.setMyLocationEnabled(true);
        } else {
            events.setValue(new Event<>(new LocationPermissionMissingEvent()));
        }

        this.map.setOnCameraChangeListener(this);
        this.map.setOnMarkerClickListener(this);

        this.map.getUiSettings().setMyLocationButtonEnabled(true);

        // Asks permissionCheck each time it is invoked, not once here. The check moves the camera
        // to the device location itself when it can, and its true result then consumes the click.
        this.map.setOnMyLocationButtonClickListener(() -> hasLocationPermission());
        this.map.setInfoWindowAdapter(new NoInfoWindowAdapter(activity));

        // Observers get a MapPaddingSetter, so they can set the map padding without holding the
        // GoogleMap.
        events.setValue(new Event<>(new MapReadyEvent(new MapPaddingSetter(map))));

        // Runs last, once the map is stored, since layoutControls uses the map's UI settings.
        layoutControls();
    }

    private boolean hasLocationPermission() {
        // The argument is always true here; how it is used is up to the function given to the
        // constructor.
        return permissionCheck.apply(true);
    }

    @Override
    public void setMyLocationEnabled(boolean hasLocationPermission) {
        // Toggles the map's my-location layer, relying on the map stored by onMapReady.
        map.setMyLocationEnabled(hasLocationPermission);
    }

    @Override
    public boolean needsPlayServicesUpdate(androidx.fragment.app.FragmentActivity activity) {
        // Only SERVICE_VERSION_UPDATE_REQUIRED yields true; a missing, disabled or otherwise
        // unusable Play services install returns false.
        int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // 2: the installed Play services need an update
        return result == com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    @Override
    public void openPlayServicesStore(androidx.fragment.app.Fragment fragment) {
        // Tries the store app's market link first, falls back to the web page when no activity
        // handles that, and only logs if neither can be opened.
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
            } catch (ActivityNotFoundException ex) {
                DebugLog.error(ex);
            }
        }
    }

    private void layoutControls() {
        MapView mapViewLocal = mapView.get();
        if (mapViewLocal == null) {
            return;
        }

        // Zoom controls are enabled first so that their view exists inside the MapView before it
        // is looked up.
        map.getUiSettings().setZoomControlsEnabled(true);
        View zoomControls = mapViewLocal.findViewById(0x1);

        // move the built-in controls to the top right corner
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)zoomControls.getLayoutParams();
        // Clears the bottom alignment before pinning the controls to top and right. Margins are 8
        // dp on three sides and 54 dp at the top, converted to pixels for this context.
        l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int indent = UiUtils.dpToPx(mapViewLocal.getContext(), 8);
        l.setMargins(indent, UiUtils.dpToPx(mapViewLocal.getContext(), 54), indent, indent);
        zoomControls.setLayoutParams(l);
    }

    @Override
    public void moveCamera(double lat, double lon, int zoom) {
        if (map == null) {
            return;
        }

        LatLng target = new LatLng(lat, lon);
        // A zoom of -1 keeps the current zoom and only recentres, as in moveCamera(55.7, 37.6,
        // -1); any other value, such as 12, also sets that zoom level.
        CameraUpdate update = zoom == -1 ?
                CameraUpdateFactory.newLatLng(target) :
                CameraUpdateFactory.newLatLngZoom(target, zoom);

        // Jumps without animation; animateCamera below takes the same arguments and follows the
        // same zoom rule, but animates.
        map.moveCamera(update);
    }

    @Override
    public void animateCamera(double lat, double lon, int zoom) {
        if (map == null) {
            return;
        }

        LatLng target = new LatLng(lat, lon);
        CameraUpdate update = zoom == -1 ?
                CameraUpdateFactory.newLatLng(target) :
                CameraUpdateFactory.newLatLngZoom(target, zoom);

        map.animateCamera(update);
    }

    @Override
    public void updateMarkers(SparseArray<GeoNode> geoNodes, boolean online) {

        if (map == null) {
            return;
        }

        // Online and offline markers are tracked separately, so a call only adds or removes
        // markers in the set named by the flag.
        List<PendingMovie> items = online ? onlineItems : offlineItems;
        // Computed before the removal loop, while old markers are still on the map, so a new node
        // can start from the position of an old cluster that is about to disappear.
        SparseArray<LatLng> positions = mapPositions(items, geoNodes);
        Iterator<PendingMovie> it = items.iterator();
        while (it.hasNext()) {
            PendingMovie item = it.next();
            // Existing items are looked up in geoNodes by MovieIndex.hashKey, so geoNodes must be
            // keyed by that same value.
            int markerHashCode = MovieIndex.hashKey(item.movie);
            GeoNode node = geoNodes.get(markerHashCode);
            // A key missing from the new set means the cluster is gone: its marker leaves the map
            // and the item leaves the list through the iterator, which avoids a
            // ConcurrentModificationException.
            if (node == null) {
                item.marker.remove();
                it.remove();
                // If the removed marker was selected, observers first get
                // SelectedMarkerRemovedEvent; then the selection is cleared and
                // MarkerDeselectedEvent follows.
                if (item.marker == selectedMarker) {
                    events.setValue(new Event<>(new SelectedMarkerRemovedEvent()));
                    if (selectedMarker != null) {
                        selectedMarker.setAlpha(1.0f);
                        selectedMarker = null;
                        events.setValue(new Event<>(new MarkerDeselectedEvent()));
                    }
                }
            } else {
                // A node that already has a marker is taken out of the caller's geoNodes, which
                // this method changes in place, so only new nodes remain after the loop. Example:
                // items keyed A and B with nodes B and C removes A, keeps B and leaves only C to
                // add.
                geoNodes.remove(markerHashCode);
            }
        }

        // Each remaining node gets a badge marker centred on its point. It starts at the matched
        // old position when mapPositions found one, and otherwise at its own point.
        for (int i = 0, nodesLen = geoNodes.size(); i < nodesLen; i++) {
            GeoNode node = geoNodes.valueAt(i);
            LatLng matchedPoint = positions.get(MovieIndex.hashKey(node));
            LatLng targetPoint = new LatLng(node.latitude, node.longitude);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(matchedPoint != null ? matchedPoint : targetPoint)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.renderBadge(node.count, online)))
                    .anchor(0.5f, 0.5f));
            // With a matched start the marker slides to its node; without one it fades in on the
            // spot.
            animateMarker(marker, matchedPoint, targetPoint);
            items.add(new PendingMovie(marker, node, online ? "ONLINE" : "OFFLINE"));
            // Online markers open their info window at once; the adapter set in onMapReady decides
            // what it shows.
            if (online) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public boolean hasSelectedMarker() {
        return selectedMarker != null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false before the map is ready leaves the click to the map's default handling.
        if (map == null) {
            return false;
        }
        if (selectedMarker != null) {
            // restore previous marker
            selectedMarker.setAlpha(1.0f);
        }

        // Online items are searched before offline ones; false from both leaves the click to the
        // map's default handling.
        if (selectMarker(marker, onlineItems)) {
            return true;
        }

        return selectMarker(marker, offlineItems);
    }

    /**
     * Matches by comparing getId() of the stored and clicked markers. Returns true once a match is
     * selected.
     */
    private boolean selectMarker(Marker marker, List<PendingMovie> items) {
        for (PendingMovie item : items) {
            if (TextUtils.equals(item.marker.getId(), marker.getId())) {
                marker.setAlpha(0.7f);
                selectedMarker = item.marker;
                events.setValue(new Event<>(new MarkerSelectedEvent(item)));
                // Set before animating, so that the camera change caused by this 300 ms animation
                // does not post a CameraMovedEvent.
                ignoreCameraMove = true;
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);
                return true;
            }
        }

        return false;
    }

    /**
     * For each incoming node, finds the first existing item whose movie bounds contain the node's
     * coordinates, cast to float, and records that item's current marker position under the node's
     * hashKey. Nodes that fall inside no old cluster get no entry, so their lookup returns null.
     * Example: a new node at (10.2, 20.1) lying inside the bounds of an old cluster whose marker
     * sits at (10, 20) maps to (10, 20). The cost is the number of nodes times the number of
     * items.
     */
    private SparseArray<LatLng> mapPositions(List<PendingMovie> items, SparseArray<GeoNode> geoNodes) {
        SparseArray<LatLng> result = new SparseArray<>();
        for (int i = 0, nodesLen = geoNodes.size(); i < nodesLen; i++) {
            GeoNode node = geoNodes.valueAt(i);
            PendingMovie pendingMovie = null;
            for (PendingMovie item : items) {
                if (item.movie.bounds.contains((float) node.latitude, (float) node.longitude)) {
                    pendingMovie = item;
                    break;
                }
            }
            if (pendingMovie != null) {
                result.put(MovieIndex.hashKey(node), pendingMovie.marker.getPosition());
            }
        }
        return result;
    }

    /**
     * Both paths run a default-length ValueAnimator from 0 to 1. On each frame, one path moves the
     * marker along a straight line in latitude and longitude, and the other uses the value as
     * alpha.
     */
    private void animateMarker(Marker marker, LatLng from, LatLng to) {
        if (from != null && to != null) {
            final float startLatitude = (float) from.latitude;
            final float startLongitude = (float) from.longitude;
            // Start and deltas are captured once as floats, so each frame only scales the deltas
            // by the animated value.
            final float deltaLatitude = (float) (to.latitude - from.latitude);
            final float deltaLongitude = (float) (to.longitude - from.longitude);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(animation -> moveMarkerFrame(startLatitude, deltaLatitude, startLongitude, deltaLongitude, marker, animation));
            animator.start();
        } else {
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(animation -> fadeMarker(marker, animation));
            animator.start();
        }
    }

    private static void fadeMarker(final Marker marker, ValueAnimator animation) {
        // The animated value runs from 0 to 1, so the marker goes from fully transparent to
        // opaque.
        float interpolatedFraction = (Float) animation.getAnimatedValue();
        marker.setAlpha(interpolatedFraction);
    }

    private static void moveMarkerFrame(float startLatitude, float deltaLatitude, float startLongitude,
                                  float deltaLongitude, final Marker marker, ValueAnimator animation) {
        // Linear in both axes: moving from latitude 10 to 12, a value of 0.5 gives 10 + 0.5 × 2 =
        // 11.
        float interpolatedFraction = (Float) animation.getAnimatedValue();
        float lng = startLongitude + interpolatedFraction * deltaLongitude;
        float lat = startLatitude + interpolatedFraction * deltaLatitude;
        marker.setPosition(new LatLng(lat, lng));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Consumes exactly one change after a selection and resets the flag, so the next user move
        // is reported again.
        if (ignoreCameraMove){
            ignoreCameraMove = false;
            return;
        }

        MapView mapViewLocal = mapView.get();
        GoogleMap mapLocal = map;
        if (mapLocal == null || mapViewLocal == null) {
            return;
        }

        // Reports the visible area as a rectangle from its near-left corner to its far-right
        // corner, cast to floats, together with the view's size in pixels.
        VisibleRegion vr = mapLocal.getProjection().getVisibleRegion();
        events.setValue(new Event<>(new CameraMovedEvent(
                new GeoRectangle((float) vr.nearLeft.latitude, (float) vr.nearLeft.longitude, (float) vr.farRight.latitude, (float) vr.farRight.longitude),
                mapViewLocal.getWidth(),
                mapViewLocal.getHeight())));
    }

}
