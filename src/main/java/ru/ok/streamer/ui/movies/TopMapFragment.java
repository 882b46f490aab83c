/*
 * Shows live videos on a map. A MapViewController draws markers and emits MapEvents through
 * LiveData, which handleLocationCommand turns into list and layout changes. A MoviePresenter,
 * supplied through setPresenter, loads an index around the visible region: its result fills the
 * top list for the whole region, while a selected marker fills the cluster list. Each list pages
 * through a LoadMoreAdapter footer. Once the PlayServicesLocationProvider connects, the camera
 * moves to coordinates from the arguments or to the device's last location after GPS and
 * permission checks. Those location steps run as UiHelper posts under one token.
 */
package ru.ok.streamer.ui.movies;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ok.android.utils.Event;
import ok.android.utils.LoadMoreAdapter;
import ok.android.utils.ScrollEndListener;
import ok.android.utils.location.LocationConnectionListener;
import ok.android.utils.location.LocationProvider;
import ok.android.utils.location.PlayServicesLocationProvider;
import ok.android.utils.map.MapController;
import ok.android.utils.map.MapViewController;
import ok.android.utils.map.events.CameraMovedEvent;
import ok.android.utils.map.events.LocationPermissionMissingEvent;
import ok.android.utils.map.events.MapReadyEvent;
import ok.android.utils.map.events.MarkerDeselectedEvent;
import ok.android.utils.map.events.MarkerSelectedEvent;
import ok.android.utils.map.events.SelectedMarkerRemovedEvent;
import ru.ok.places.place.Coordinates;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoRectangle;
import ru.ok.video.geo.GeoCluster;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.movies.list.MovieIndex;
import ru.ok.streamer.ui.movies.list.MoviePresenter;
import ru.ok.streamer.ui.movies.list.MovieSection;
import ru.ok.streamer.ui.movies.list.MovieSectionAdapter;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.widget.LocationDialogFragment;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.map.FrameMapLayout;

public final class TopMapFragment extends androidx.fragment.app.Fragment implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback,
        LocationConnectionListener, MoviePresenter.Callback, MovieClickListener, LocationDialogFragment.LocationDialogListener {
    /**
     * The map controller: it owns markers and camera and emits the events observed in
     * onViewCreated.
     */
    private MapController locationPresenter;
    private LocationProvider locationHelper;
    private RecyclerView topList;
    private View progressView;
    /**
     * Null until setPresenter is called; camera moves are ignored until then.
     */
    private MoviePresenter mapPresenter;
    private View topContainer;
    /**
     * Set by onIndexLoaded and read by showTopList to hide the top panel when empty.
     */
    private List<Video> topItems;
    private LoadMoreAdapter topWrapper;
    private MovieSectionAdapter topAdapter;
    private LoadMoreAdapter clusterWrapper;
    private MovieSectionAdapter clusterAdapter;
    private FrameMapLayout mapLayout;
    /**
     * All location posts share this token, so onDestroyView() can drop every pending one with a single cancel.
     */
    private int handlerToken = UiHelper.newHandlerToken();
    /**
     * True once the device location has been applied automatically; it is saved in instance state
     * so recreation does not move the camera again.
     */
    private boolean locationShown;

    /**
     * Stored under the key "Location"; a null value makes onConnected fall back to the device
     * location.
     */
    public static TopMapFragment newInstance(Coordinates coordinates) {
        TopMapFragment fragment = new TopMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("Location", coordinates);
        fragment.setArguments(args);
        return fragment;
    }

    public static TopMapFragment newInstanceWithoutLocation() {
        return newInstance(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_top_map,
                container, false);

        mapLayout = v.findViewById(R.id.root);
        Context context = getContext();

        RecyclerView clusterList = v.findViewById(R.id.list_cluster);
        clusterList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        clusterList.addItemDecoration(new MovieItemDecoration(context));

        topList = v.findViewById(R.id.list_top);
        LinearLayoutManager topLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        topList.setLayoutManager(topLayoutManager);
        topList.addItemDecoration(new MovieItemDecoration(context));
        topContainer = v.findViewById(R.id.top_container);

        clusterAdapter = new MovieSectionAdapter(context);
        clusterAdapter.setClickListener(this);

        clusterWrapper = new LoadMoreAdapter(clusterAdapter);
        // A page is requested only when no footer is showing and the adapter has more; the footer
        // flag doubles as an in-flight guard and is cleared in onSectionLoaded.
        clusterList.addOnScrollListener(new ScrollEndListener() {
            @Override
            public void onScrolledToEnd() {
                if (!clusterWrapper.isLoadingShown()) {
                    if (clusterAdapter.hasMore()) {
                        clusterWrapper.setLoadingShown(true);
                        mapPresenter.loadMore(clusterAdapter.getSection());
                    }
                }
            }
        });
        clusterList.setAdapter(clusterWrapper);
        ViewCompat.setNestedScrollingEnabled(clusterList, false);

        topAdapter = new MovieSectionAdapter(context);
        topAdapter.setClickListener(this);

        topWrapper = new LoadMoreAdapter(topAdapter);
        // The same guard for the top list; onSectionMerged clears its footer.
        topList.addOnScrollListener(new ScrollEndListener() {
            @Override
            public void onScrolledToEnd() {
                if (!topWrapper.isLoadingShown()) {
                    if (topAdapter.hasMore()) {
                        topWrapper.setLoadingShown(true);
                        mapPresenter.loadMoreTop(topAdapter.getSection());
                    }
                }
            }
        });

        topList.setAdapter(topWrapper);
        ViewCompat.setNestedScrollingEnabled(topList, false);

        // The weak reference keeps the controller's callback from holding the fragment; once the
        // fragment is gone, resolveLocationReady answers false.
        WeakReference<TopMapFragment> fragmentRef = new WeakReference<>(this);
        locationPresenter = new MapViewController(context, ignored -> resolveLocationReady(fragmentRef, ignored));
        locationPresenter.onViewCreated(v, savedInstanceState);

        // Kept across view recreation, so the provider is created only once per fragment instance.
        if (locationHelper == null) {
            locationHelper = new PlayServicesLocationProvider(getActivity(), this);
        }

        if (savedInstanceState != null) {
            locationShown = savedInstanceState.getBoolean("location-shown", false);
        }

        // Inside MainActivity the bottom margin equals the action bar height; elsewhere it is
        // zero.
        if (getActivity() instanceof MainActivity) {
            applyBottomMargin(v);
        } else {
            clearBottomMargin(v);
        }

        progressView = v.findViewById(R.id.progress);
        // A presenter set before the view existed got a null progress view, so it receives the
        // real one here.
        if (mapPresenter != null) {
            mapPresenter.setProgressView(progressView);
        }
        showUpdateMapBanner(v);
        return v;
    }

    /**
     * Tells the controller whether location is ready: false when the fragment is gone or a GPS
     * dialog or permission request was shown instead.
     */
    private static Boolean resolveLocationReady(WeakReference<TopMapFragment> fragmentRef, Boolean ignored) {
        TopMapFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return false;
        }
        return fragment.checkGpsAndPermissions();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observing with the view lifecycle owner stops event delivery when the view is destroyed.
        locationPresenter.getEventsLiveData().observe(getViewLifecycleOwner(), event -> handleLocationCommand(event));
    }

    private void handleLocationCommand(Event event) {
        // A null content means there is nothing to handle.
        MapController.MapEvent command = (MapController.MapEvent) event.getContentIfNotHandled();
        if (command == null) {
            return;
        }
        if (command instanceof LocationPermissionMissingEvent) {
            // Request code 1 is matched in onRequestPermissionsResult.
            requestPermissions(
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION },
                    1
            );
        } else if (command instanceof MarkerDeselectedEvent) {
            showMapEmptyState();
        } else if (command instanceof MarkerSelectedEvent) {
            // For a selected marker the cluster footer is cleared and the list shows that marker's
            // movies and title before the cluster panel expands.
            clusterWrapper.setLoadingShown(false);
            clusterAdapter.showNode(((MarkerSelectedEvent) command).getItem().movie, ((MarkerSelectedEvent) command).getItem().title);
            showMapLoaded();
        } else if (command instanceof MapReadyEvent) {
            mapLayout.setMap(((MapReadyEvent) command).getPaddingCallback());
        } else if (command instanceof CameraMovedEvent) {
            if (mapPresenter != null) {
                mapPresenter.loadAround(((CameraMovedEvent) command).getRegion());
            }
        } else if (command instanceof SelectedMarkerRemovedEvent) {
            showTopList();
        } else {
            // Any MapEvent type not handled above throws.
            throw new IllegalArgumentException("Unregistered command fetched" + command.toString());
        }
    }

    private void showUpdateMapBanner(View v) {
        // The banner appears only when the controller reports that Play services need an update.
        if (!locationPresenter.needsPlayServicesUpdate(getActivity())) {
            return;
        }
        View updateMapButton = v.findViewById(R.id.btn_update_map);
        TextView tv = v.findViewById(R.id.update_map_text);
        String googleText = getString(R.string.br_b_google_b);
        tv.setText(Html.fromHtml(googleText));
        View updateMapContainer = v.findViewById(R.id.update_map_container);
        updateMapContainer.setVisibility(View.VISIBLE);
        updateMapButton.setOnClickListener(this::onUpdateMapClicked);
    }

    private void onUpdateMapClicked(View view) {
        locationPresenter.openPlayServicesStore(this);
    }

    private void applyBottomMargin(View v) {
        Context context = v.getContext();
        TypedValue typedValue = new TypedValue();

        // The theme attribute resolves to a resource id, which is then read as a pixel size.
        context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        int actionBarSize = context.getResources().getDimensionPixelSize(typedValue.resourceId);
        MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
        layoutParams.bottomMargin = actionBarSize;
        v.setLayoutParams(layoutParams);
    }

    private void clearBottomMargin(View v) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
        layoutParams.bottomMargin = 0;
        v.setLayoutParams(layoutParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (requestCode == 1) {
            // Only the first result is checked; a denial shows a toast and stops.
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                Toast.makeText(getContext(), R.string.permission_location_map_text, Toast.LENGTH_LONG).show();
                return;
            }
            if (androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            locationPresenter.setMyLocationEnabled(true);
            // If the provider is not connected yet, onConnected handles the location later.
            if (locationHelper.isConnected()) {
                scheduleLocation(true);
            }
        }
    }

    /**
     * Called from onConnected when no coordinates were passed. It needs either location
     * permission, a first showing and a connected provider, and marks locationShown before posting
     * so later connections do not animate again.
     */
    private void requestLocationIfAllowed() {
        if (!PermissionUtils.hasAnyPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        if (locationShown) {
            return;
        }
        if (!locationHelper.isConnected()) {
            return;
        }
        locationShown = true;
        scheduleLocation(false);
    }

    private boolean checkGpsAndPermissions() {
        // With the GPS provider off, LocationDialogFragment asks the user; onConfirmed opens the
        // settings, and onDenied still tries the last location.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsStatus) {
            LocationDialogFragment.newInstance().show(getFragmentManager(), "Location");
            return false;
        }
        boolean hasLocationAccess = PermissionUtils.hasAnyPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!hasLocationAccess) {
            requestPermissions(
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1
            );
            return false;
        }
        // Returns true only when GPS is on and at least one location permission is held.
        scheduleLocation(true);
        return true;
    }

    @Override
    public void onDenied() {
        // scheduleLocation may still return early if permissions are missing.
        scheduleLocation(true);
    }

    @Override
    public void onConfirmed() {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // On return, onActivityResult schedules the location for request code 1 whatever the
        // result code.
        startActivityForResult(myIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            scheduleLocation(true);
        }
    }

    private void scheduleLocation(boolean updateImmediate) {
        // Here both fine and coarse permission must be granted; if either is missing, nothing is
        // posted.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                androidx.core.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // Zero delay, but posted under handlerToken so onDestroyView() can still cancel it.
        UiHelper.post(handlerToken, () -> postLocationUpdate(updateImmediate), 0L);
    }

    private void postLocationUpdate(boolean updateImmediate) {
        // A null location posts nothing.
        Location location = locationHelper.getLastLocation(null, false, false);

        if (location != null) {
            // The second step is also posted under handlerToken, so it can be cancelled too.
            UiHelper.post(handlerToken, () -> applyLocation(updateImmediate, location), 0L);
        }
    }

    private void applyLocation(boolean updateImmediate, Location location) {
        if (updateImmediate) {
            // Zoom 10 in both cases: true jumps straight there, while false, used for the first
            // automatic showing, animates the camera.
            locationPresenter.moveCamera(location.getLatitude(), location.getLongitude(), 10);
        } else {
            locationPresenter.animateCamera(location.getLatitude(), location.getLongitude(), 10);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips this; onHiddenChanged does the same work when the fragment is
        // shown.
        if (!isHidden()){
            restoreAppBar();
        }
    }

    /**
     * Expands the activity's app bar if it has one, then starts the map controller.
     */
    private void restoreAppBar() {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
        locationPresenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVisible()) {
            locationPresenter.onResume();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment runs the same steps as restoreAppBar in reverse order.
        if (hidden) {
            locationPresenter.onResume();
        } else {
            locationPresenter.onStart();
            AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar);
            if (appBarLayout != null) {
                appBarLayout.setExpanded(true, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The result arrives through onConnected.
        locationHelper.connect();
    }

    @Override
    public void onStop() {
        // Provider connect and disconnect are paired in onStart() and onStop().
        locationHelper.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        locationPresenter.onPause();
        // Cancels the pending posts, so applyLocation cannot reach the map controller after the
        // view is gone.
        UiHelper.cancel(handlerToken);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView.
        outState.putBoolean("location-shown", locationShown);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        locationPresenter.onDestroy();
    }

    @Override
    public void onConnected() {
        // Expects the arguments set by newInstance; passed coordinates win over the device
        // location and use zoom 7.
        Coordinates latLng = (Coordinates) getArguments().getParcelable("Location");
        if (latLng != null) {
            locationPresenter.moveCamera(latLng.latitude, latLng.longitude, 7);
        } else {
            requestLocationIfAllowed();
        }
    }

    /**
     * May be called before or after onCreateView.
     */
    public void setPresenter(MoviePresenter presenter) {
        mapPresenter = presenter;
        // progressView is still null if the view does not exist yet; onCreateView sets
        // it later.
        presenter.setCallback(this);
        presenter.setProgressView(progressView);
    }

    @Override
    public void onMovieClick(View view, Video movie) {
    }

    @Override
    public void onIndexLoaded(MovieIndex index, GeoRectangle visibleRegion) {
        // Secondary markers are updated first, then primary ones with the flag set.
        topItems = index.source.videos;

        locationPresenter.updateMarkers(index.secondary, false);
        locationPresenter.updateMarkers(index.primary, true);

        // A null region empties the top list; otherwise one section named "ALL" holds every top
        // item with no cursor.
        if (visibleRegion != null) {
            MovieSection topSection = new MovieSection(visibleRegion, "ALL");
            topSection.items.addAll(topItems);
            topSection.cursor = null;
            topAdapter.setSection(topSection);
        } else {
            topAdapter.setMovies(Collections.emptyList());
        }
        // While a marker is selected, the cluster panel stays in place of the top list.
        if (!locationPresenter.hasSelectedMarker()) {
            showTopList();
        }
    }

    @Override
    public void onSectionLoaded(MovieSection section, GeoCluster result) {
        // Merges the next cluster page and clears the footer guard.
        clusterAdapter.mergeMovies(section, result);
        clusterWrapper.setLoadingShown(false);
    }

    @Override
    public void onSectionMerged(MovieSection section, GeoCluster result) {
        // Merges the next top page and clears its footer guard.
        topAdapter.mergeMovies(section, result);
        topWrapper.setLoadingShown(false);
    }


    private void showMapEmptyState() {
        DebugLog.debug("");
        mapLayout.collapseCluster();
    }

    private void showTopList() {
        DebugLog.debug("");
        // The top panel is hidden when topItems is empty.
        topList.scrollToPosition(0);

        topContainer.setVisibility(topItems.isEmpty() ? View.GONE : View.VISIBLE);

        View rootView = getView();
        if (rootView != null) {
            // Posted so the layout update runs after the visibility change, on a later pass of the
            // message loop.
            rootView.post(() -> hideTopLoading());
        }
    }

    private void hideTopLoading() {
        mapLayout.scheduleUpdate();
    }

    private void showMapLoaded() {
        DebugLog.debug("");
        // The top panel collapses now, and the cluster panel expands in a later post.
        mapLayout.collapseTop();

        View rootView = getView();
        if (rootView != null) {
            rootView.post(() -> hideMapLoading());
        }

}

    private void hideMapLoading() {
        mapLayout.expandCluster();
    }

    @Override
    public void onMoviePreview(View v, @NonNull List<String> movieIds, @NonNull HashMap<String, MovieTag> movieTags, int playVideoPosition) {
        // Map previews always use the VideoSource.map list type and only the chosen movie's
        // background.
        String movieId = movieIds.get(playVideoPosition);
        new PlayerActivity.Builder(movieId, VideoSource.map.name())
                .setMovieBackground(movieTags.get(movieId))
                .start(v.getContext());
    }
}
