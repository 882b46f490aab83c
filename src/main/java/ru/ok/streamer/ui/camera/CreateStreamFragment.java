/*
 * Builds the form where a user names and sets up a live stream, then hands the chosen settings to
 * the hosting CameraCaptureActivity. Checkbox states are loaded from and saved to the
 * "CreateStreamFragment" shared preferences. Location flows from the location provider through
 * postLocation and setLocation into a NearbyPlacesLoader, whose place becomes the name hint used
 * when the name field is empty. Privacy and restricted users come back through onActivityResult.
 * The outcome of stream creation arrives through the AppResultReceiver listener as result code 0
 * or 2. Subclasses supply the avatar and may override the layout id, the privacy screen and the
 * hint logic.
 */
package ru.ok.streamer.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import ok.android.utils.error.ErrorUtils;
import ok.android.utils.location.LocationConnectionListener;
import ok.android.utils.location.LocationProvider;
import ok.android.utils.location.LocationUpdateListener;
import ok.android.utils.location.PlayServicesLocationProvider;
import ru.ok.android.onelog.OneLog;
import ru.ok.places.place.Place;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.camera.privacy.ConfigurePrivateStreamActivity;
import ru.ok.streamer.ui.camera.places.NearbyPlacesLoader;
import ru.ok.streamer.ui.camera.share.ShareActivity;
import ru.ok.streamer.ui.camera.share.SharingHelper;
import ru.ok.streamer.ui.movies.promo.PromoStreams;
import ru.ok.streamer.ui.permission.LocationPermissionFragment;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.ui.widget.LocationDialogFragment;

/**
 * Acts as loader callbacks for the place lookup, as the location provider's connection and update
 * listener, as the result listener of networkReceiver and as the GPS dialog's listener; each of
 * these callbacks feeds the shared fields below.
 */
public abstract class CreateStreamFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Place>, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, LocationConnectionListener, LocationUpdateListener, AppResultReceiver.ResultListener, LocationDialogFragment.LocationDialogListener
{
    /**
     * onRequestPermissionsResult reads only grantResults[0], which with this order is the
     * fine-location result.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    protected LinearLayout buttonsContainer;
    protected CheckBox locationCheck;
    protected CheckBox recordCheck;
    protected ImageGlideUrlView avatarView;
    protected EditText streamNameEdit;
    protected Button createButton;
    /**
     * Latest fix, or null. It is written through setLocation on the main thread, saved in
     * onSaveInstanceState, and sent with the stream only when locationCheck is both enabled and
     * checked.
     */
    protected Location location;
    protected CheckBox privacyCheck;
    protected CheckBox sharingCheck;
    protected View checkBoxContainer;
    protected CheckBox commentsCheck;
    protected CheckBox donatesCheck;

    /**
     * Delayed work is posted to UiHelper under this id, and onDestroyView() cancels by it, so a queued
     * fetchLocation does not run after that callback.
     */
    private int lockId = UiHelper.generateId();
    /**
     * Main-looper handler; location results are posted through it so views are touched on the UI
     * thread, and its posts run in the order they were queued.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced together with restrictedUsers from the private-settings result; restrictedUsers is
     * read only when privacy is SELECTED_USERS (see getRestrictedUserIds).
     */
    protected Privacy privacy = Privacy.PUBLIC;
    protected ArrayList<StreamerGroup> restrictedUsers = new ArrayList<>();
    private AppResultReceiver networkReceiver;
    private LocationProvider locationHelper;
    private SharingHelper sharedAppsStore;
    private Place nearbyPlace;
    /**
     * When set before the view is built, the name hint names the commentator, and later place
     * results leave the hint alone because applyHint returns early.
     */
    private String commentator;
    private String presetTitle;

    public void setCommentator(String commentator) {
        this.commentator = commentator;
    }

    /**
     * Stream name to start with (an extra video's title). Applied when the form is built; a name
     * the user types later wins.
     */
    public void setTitle(String title) {
        this.presetTitle = title;
        // A null view means the form is not built yet; initViews applies presetTitle then.
        if (streamNameEdit != null && title != null) {
            streamNameEdit.setText(title);
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_create_stream;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here so that updateSharingCheck, called from onStart and onShareClick, has the
        // share store.
        sharedAppsStore = MainApplication.getApplication(getActivity()).getShareManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(getLayoutId(), container, false);

        initViews(layout);

        // privacy starts as PUBLIC on each view creation, so the privacy box starts unchecked;
        // updatePrivacyCheck needs initViews to have found privacyCheck.
        resetPrivacy();

        updatePrivacyCheck();

        // Restores the fix saved in onSaveInstanceState. The post runs after onCreateView returns,
        // and setLocation then updates the box and restarts the place lookup.
        if (savedInstanceState != null) {
            final Location location = savedInstanceState.getParcelable("location_extra");
            postLocation(location);
        }

        // onStart() and onStop() use locationHelper without a null check, so they depend on this having run
        // first.
        locationHelper = new PlayServicesLocationProvider(getActivity(), this);

        locationCheck.setOnClickListener(CreateStreamFragment.this::onLocationClick);

        sharingCheck.setOnClickListener(CreateStreamFragment.this::onShareClick);

        // The remote flag decides only visibility; whether the box is checked comes from
        // updateSharingCheck.
        if (PmsFlags.isShareEnabled())
        {
            sharingCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            sharingCheck.setVisibility(View.GONE);
        }

        // Applied here for the current orientation, and again from onConfigurationChanged.
        applyLayout(getResources().getConfiguration());

        // Its listener is cleared in onDestroy() so results arriving later do not touch this fragment's
        // views.
        networkReceiver = new AppResultReceiver(new Handler());
        networkReceiver.setListener(this);

        return layout;
    }

    private void onLocationClick(View v) {
        // When the device reports GPS off, the location dialog is shown instead; its onConfirmed
        // opens the system location settings and its onDenied reconnects the provider.
        final LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationDialogFragment.newInstance().show(getChildFragmentManager(), "Location");
                // undo the toggle while GPS is off
                locationCheck.setChecked(!locationCheck.isChecked());
                return;
            }
        }

        // With GPS on and the provider connected but permissions missing, the tap is reverted and
        // a permission request starts; a later fetchLocation checks the box. If permissions are
        // already held, the tap stands as is.
        if (locationHelper != null && locationHelper.isConnected()) {
            if (!PermissionUtils.hasAllPermissions(getContext(), LOCATION_PERMISSIONS)) {
                locationCheck.setChecked(!locationCheck.isChecked());
                requestLocationPermission();
            }
        }
    }

    /**
     * The click state never decides the box. It is recomputed from the enabled share targets, here
     * and again in onStart() after ShareActivity closes.
     */
    private void onShareClick(View v) {
        sharingCheck.setChecked(false);
        Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
        startActivity(shareIntent);

        // startActivity returns at once, so this reflects the targets enabled before ShareActivity
        // opens.
        updateSharingCheck();

        ru.ok.streamer.stats.OneLog.logUiClick("camera.share.apps");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        networkReceiver.clearListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UiHelper.cancel(lockId);
    }

    protected void initViews(View layout) {
        checkBoxContainer = layout.findViewById(R.id.check_box_container);
        privacyCheck = layout.findViewById(R.id.check_privacy);
        buttonsContainer = layout.findViewById(R.id.buttons_container);
        locationCheck = layout.findViewById(R.id.check_location);
        recordCheck = layout.findViewById(R.id.check_record_video);
        commentsCheck = layout.findViewById(R.id.check_allow_comments);
        donatesCheck = layout.findViewById(R.id.check_allow_donates);
        sharingCheck = layout.findViewById(R.id.check_sharing);
        // Location starts checked only if the saved choice is on and both location permissions are
        // already granted.
        locationCheck.setChecked(loadLocationPref(getActivity()));
        recordCheck.setChecked(loadRecordPref(getActivity()));
        commentsCheck.setChecked(loadCommentPref(getActivity()));
        donatesCheck.setChecked(loadDonationPref(getActivity()));

        // When the record button is switched off remotely, recording is forced on and the box
        // hidden, so startStream reads true.
        final boolean recordButtonEnabled = PMS.getBoolean("stream.recordButton", true);
        final boolean privacyEnabled = PMS.getBoolean("privacy.enabled", true);

        if (!recordButtonEnabled) {
            recordCheck.setChecked(true);
            recordCheck.setVisibility(View.GONE);
        }
        if (!privacyEnabled) {
            privacyCheck.setVisibility(View.GONE);
        }

        avatarView = layout.findViewById(R.id.avatar);
        loadAvatar();

        streamNameEdit = layout.findViewById(R.id.text_stream_name);
        // Applies a title given through setTitle before this view existed.
        if (presetTitle != null) {
            streamNameEdit.setText(presetTitle);
        }
        UiUtils.setupEditText(streamNameEdit);

        createButton = layout.findViewById(R.id.button_create);
        createButton.setOnClickListener(CreateStreamFragment.this::onCreateButtonClick);

        privacyCheck.setOnClickListener(CreateStreamFragment.this::onPrivacyClick);

        // A commentator hint set here stays, because applyHint returns early when commentator is
        // set.
        if (commentator != null) {
            streamNameEdit.setHint(getString(R.string.create_stream_hint_for_commentator, commentator));
        }
    }

    private void onCreateButtonClick(View v) {
        // Ignores clicks after detach; startStream checks the activity again.
        if (getActivity() != null) {
            UiUtils.hideKeyboard(streamNameEdit);
            startStream();
        }
    }

    private void onPrivacyClick(View v) {
        openPrivacySettings();
    }

    protected void openPrivacySettings() {
        UiUtils.hideKeyboard(streamNameEdit);
        // The base version only refreshes the box and logs the click; UserCreateStreamFragment
        // also opens ConfigurePrivateStreamActivity.
        updatePrivacyCheck();

        ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR,
                ClickStats.ClickParam.privacy,
                VideoSource.streaming);
    }

    protected void resetPrivacy() {
        privacy = Privacy.PUBLIC;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start connects the provider, and onConnected then starts updates if permissions are
        // held; onStop pairs this with disconnect.
        locationHelper.connect();
        updateSharingCheck();
    }

    private void updateSharingCheck() {
        // Checked exactly when at least one share target is enabled.
        if (sharedAppsStore.getEnabledTargets().isEmpty()) {
            sharingCheck.setChecked(false);
        } else {
            sharingCheck.setChecked(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        locationHelper.disconnect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null fix is saved, so onCreateView restores nothing otherwise.
        if (location != null) {
            outState.putParcelable("location_extra", location);
        }
    }

    private void startStream() {
        DebugLog.debug("");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Restores the form controls and hides the host's spinner before values are read; this
        // does nothing unless the host is a CameraCaptureActivity.
        resetStreamUi();

        final String streamName = getStreamName();
        Location geoloc = null;
        // A disabled box (no fix while GPS is on, see updateLocationCheck) sends no location even
        // if it is checked.
        if (locationCheck.isEnabled() && locationCheck.isChecked()) {
            geoloc = location;
        }

        boolean recordVideo = recordCheck.isChecked();
        // Comments and donations are forced off when PromoStreams has a stream under this name,
        // and that forced value is also what savePreferences stores.
        boolean allowComments =
                commentsCheck.isChecked() && !PromoStreams.hasStream(streamName);
        boolean allowDonates =
                donatesCheck.isChecked() && !PromoStreams.hasStream(streamName);

        // Location is stored as whether a fix was actually sent, not as the box state: a checked
        // box with no fix saves false.
        savePreferences(activity, geoloc != null, recordVideo, allowComments, allowDonates);

        // Other hosts receive nothing; the form has only been reset.
        if (activity instanceof CameraCaptureActivity) {
            ((CameraCaptureActivity) activity).startStream(streamName, geoloc, recordVideo, allowComments, privacy, getRestrictedUserIds(), allowDonates);
        }
    }

    protected String getStreamName() {
        final String streamName = streamNameEdit.getText().toString().trim();
        // A blank or all-space name falls back to the hint. That hint is a place hint such as Cafe
        // "Moon" from buildHint, the commentator hint, or create_stream_hint.
        return streamName.isEmpty() ? (String) streamNameEdit.getHint() : streamName;
    }

    private ArrayList<String> getRestrictedUserIds() {
        // Null for every privacy other than SELECTED_USERS. Otherwise the list holds one uid per
        // restricted group's user, in list order, and may be empty.
        ArrayList<String> result = null;
        if (privacy == Privacy.SELECTED_USERS) {
            result = new ArrayList<>();
            for (StreamerGroup group : restrictedUsers) {
                result.add(group.getUser().uid);
            }
        }
        return result;
    }

    private void savePreferences(Context context, boolean locationSaveFlag, boolean recVideoFlag, boolean enableCommentingFlag, boolean enableDonationFlag) {
        // All four keys share the "CreateStreamFragment" file read by the load*Pref methods;
        // apply() writes in the background without blocking.
        final SharedPreferences.Editor prefs = context.getSharedPreferences("CreateStreamFragment",
                Context.MODE_PRIVATE).edit();
        prefs.putBoolean("location", locationSaveFlag);
        prefs.putBoolean("record", recVideoFlag);
        prefs.putBoolean("commenting", enableCommentingFlag);
        prefs.putBoolean("donation", enableDonationFlag);
        prefs.apply();
    }

    private boolean loadLocationPref(Context context) {
        return context.getSharedPreferences("CreateStreamFragment", Context.MODE_PRIVATE)
                .getBoolean("location", true) && PermissionUtils.hasAllPermissions(getActivity(), LOCATION_PERMISSIONS);
    }

    /**
     * Missing keys default to true, so a first run starts with recording, comments and donations
     * on.
     */
    private boolean loadRecordPref(Context context) {
        return context.getSharedPreferences("CreateStreamFragment", Context.MODE_PRIVATE)
                .getBoolean("record", true);
    }

    private boolean loadCommentPref(Context context) {
        return context.getSharedPreferences("CreateStreamFragment", Context.MODE_PRIVATE)
                .getBoolean("commenting", true);
    }

    private boolean loadDonationPref(Context context) {
        return context.getSharedPreferences("CreateStreamFragment", Context.MODE_PRIVATE)
                .getBoolean("donation", true);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (resultCode) {
            // Code 0 means creation succeeded. The title passed on is the raw field text, without
            // the trimming or hint fallback of getStreamName.
            case 0:
                DebugLog.debug("Create stream Ok");
                final ShareInfo stream = resultData.getParcelable("stream");
                final String urlShare = resultData.getString("permalink");
                final String streamTitle = streamNameEdit.getText().toString();

                // An absent stream or an empty id is logged as null.
                final String streamId = stream != null && !TextUtils.isEmpty(stream.id) ? stream.id : null;
                OneLog.log(StreamAnalytics.streamInited(streamId));

                if (activity instanceof CameraCaptureActivity) {
                    ((CameraCaptureActivity) activity).onStreamStarted(stream, urlShare, streamTitle, recordCheck.isChecked());
                }
                break;
            // Code 2 means failure: the form is restored and the error from resultData is shown.
            // Any other code is ignored.
            case 2:
                DebugLog.debug("Failure");
                resetStreamUi();
                ErrorUtils.showErrorToast(activity, resultData);
                break;
        }
    }

    private void resetStreamUi() {
        DebugLog.debug("");
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof CameraCaptureActivity)) {
            return;
        }
        createButton.setVisibility(View.VISIBLE);
        streamNameEdit.setVisibility(View.VISIBLE);
        locationCheck.setVisibility(View.VISIBLE);
        // Keeps a remotely disabled record box hidden, matching initViews.
        if (PMS.getBoolean("stream.recordButton", true)) {
            recordCheck.setVisibility(View.VISIBLE);
        }
        commentsCheck.setVisibility(View.VISIBLE);
        donatesCheck.setVisibility(View.VISIBLE);

        ((CameraCaptureActivity) activity).setSpinnerVisibleOnUi(false);
    }

    private void postLocation(final Location location) {
        // Posting moves the update to the main thread and keeps fixes in arrival order; the
        // fragment may be detached by then, which updateLocationCheck and startLocationLoader
        // check for.
        uiHandler.post(() -> setLocation(location));
    }

    private void setLocation(Location location) {
        this.location = location;
        updateLocationCheck();

        startLocationLoader(this.location);
    }

    private void updateLocationCheck() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // With no fix the box is unchecked. It is disabled while GPS is reported on or the manager
        // is missing, and left enabled when GPS is off, so a tap reaches onLocationClick's
        // settings dialog.
        if (location == null) {
            locationCheck.setChecked(false);
            final LocationManager locationManager =
                    (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationCheck.setEnabled(false);
            } else {
                locationCheck.setEnabled(true);
            }
        } else {
            locationCheck.setEnabled(true);
        }
    }

    private void startLocationLoader(final Location location) {
        if (location == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable("location", location);
        // Loader id 0 is reused, so a newer fix restarts the lookup in place of the old one, and
        // forceLoad starts it at once.
        getLoaderManager().restartLoader(0, bundle, this).forceLoad();
    }

    @Override
    public Loader<Place> onCreateLoader(int id, Bundle args) {
        Location location = args.getParcelable("location");
        // args is the bundle built in startLocationLoader.
        return new NearbyPlacesLoader(getActivity(), location);
    }

    @Override
    public void onLoadFinished(Loader<Place> objectLoader, Place placeInfo) {
        applyHint(placeInfo);
        nearbyPlace = placeInfo;
    }

    protected void applyHint(Place result) {
        if (commentator != null) {
            return;
        }
        // A null place restores the default hint.
        if (result == null) {
            streamNameEdit.setHint(R.string.create_stream_hint);
        } else {
            streamNameEdit.setHint(buildHint(result, getString(R.string.create_stream_hint)));
        }
    }

    private String buildHint(Place placeInfo, String defaultHint) {
        // Category and name together give the category followed by the quoted name, e.g. category
        // Cafe and name Moon give Cafe "Moon". A name alone gives Moon, and neither gives
        // defaultHint.
        if (placeInfo.category != null && !TextUtils.isEmpty(placeInfo.category.name)) {
            return placeInfo.category.name + " \"" + placeInfo.name + '"';
        }
        if (!TextUtils.isEmpty(placeInfo.name)) {
            return placeInfo.name;
        }
        nearbyPlace = null;
        return defaultHint;
    }

    @Override
    public void onConnected() {
        DebugLog.debug("");
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        // Without permissions nothing starts here; the location tap and the permission result
        // start updates later.
        if (PermissionUtils.hasAllPermissions(context, LOCATION_PERMISSIONS)) {
            startLocationUpdates();
        }
    }

    private void requestLocationPermission() {
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        if (!PermissionUtils.hasAllPermissions(context, LOCATION_PERMISSIONS)) {
            // If the system says a rationale is due for either permission,
            // LocationPermissionFragment is shown instead of the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionDialog();
            } else {
                requestPermissions();
            }
        } else {
            startLocationUpdates();
        }
    }

    public void requestPermissions() {
        // Request code 10 is the one onRequestPermissionsResult accepts.
        requestPermissions(LOCATION_PERMISSIONS, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.debug("");
        // Any other request code, an empty result array (a cancelled request) or a denied first
        // permission shows the denial toast.
        if (requestCode != 10
                || (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            showLocationDeniedToast();
        } else {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // When the provider is not connected nothing is queued; onConnected retries once it
        // connects.
        if (locationHelper.isConnected()) {
            // Posted under lockId with no delay so onDestroyView() can still cancel it.
            UiHelper.postDelayed(lockId, CreateStreamFragment.this::fetchLocation, 0L);
        }
    }

    private void fetchLocation() {
        // The last known fix is posted first, and live fixes then arrive through onLocationChanged
        // via the WeakLocationListener. checkLocationBox is posted after that fix on the same
        // handler, so when the last fix was null setLocation unchecks the box first and this then
        // checks it.
        postLocation(locationHelper.getLastLocation(null, false, false));
        WeakLocationListener l = new WeakLocationListener(CreateStreamFragment.this);
        locationHelper.requestLocationUpdates(l);
        uiHandler.post(CreateStreamFragment.this::checkLocationBox);
    }

    private void checkLocationBox() {
        locationCheck.setChecked(true);
    }

    private void showLocationDeniedToast() {
        Toast.makeText(getContext(), R.string.permission_location_text, Toast.LENGTH_LONG).show();
    }

    private void showPermissionDialog() {
        if (getActivity() == null) {
            return;
        }
        final FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Removing any earlier copy under the same tag keeps at most one permission dialog, and
        // commitAllowingStateLoss lets the commit go through even after state is saved.
        Fragment prev = manager.findFragmentByTag("dialog_permissions_location");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        transaction.add(LocationPermissionFragment.newInstance(), "dialog_permissions_location");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugLog.debugFormat("%s", location);
        postLocation(location);
    }

    @Override
    public void onDenied() {
        // Declining the GPS dialog only reconnects the provider, which retries updates in
        // onConnected if permissions are held.
        if (locationHelper != null) {
            locationHelper.connect();
        }
    }

    @Override
    public void onConfirmed() {
        // Request code 1 brings control back to onActivityResult, which reconnects the provider.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ConfigurePrivateStreamActivity.REQUEST_CODE:
                // result of the private stream settings screen
                if (resultCode != Activity.RESULT_OK) return;
                // Reached only on RESULT_OK; both privacy and restrictedUsers are replaced from
                // the extras and the box is redrawn.
                privacy = (Privacy) data.getSerializableExtra("extra_privacy");
                restrictedUsers = data.getParcelableArrayListExtra("extra_restricted_user");
                updatePrivacyCheck();
                break;
            case 1:
                // returned from the location settings screen
                if (locationHelper != null) {
                    locationHelper.connect();
                }
                break;
        }
    }

    private void updatePrivacyCheck() {
        // Any restriction checks the box and only PUBLIC leaves it unchecked; a new Privacy value
        // must be added here or this throws.
        switch (privacy) {
            case PUBLIC:
                privacyCheck.setChecked(false);
                break;
            case SELECTED_USERS:
            case FRIENDS:
            case LINK:
                privacyCheck.setChecked(true);
                break;
            default:
                throw new RuntimeException("unknown privacy type " + privacy + " " + restrictedUsers);
        }
    }

    @Override
    public void onLoaderReset(Loader<Place> loader) {
    }

    /**
     * Called from initViews right after avatarView is found; implementations fill it from their
     * own arguments.
     */
    protected abstract void loadAvatar();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the layout when the configuration changes while this fragment stays alive.
        applyLayout(newConfig);
    }

    protected void applyLayout(Configuration newConfig) {
        final ViewGroup.LayoutParams checkBoxContainerLp = checkBoxContainer.getLayoutParams();

        final FrameLayout.LayoutParams createButtonLp = (FrameLayout.LayoutParams) createButton.getLayoutParams();

        final LinearLayout.LayoutParams streamNameLp = (LinearLayout.LayoutParams) streamNameEdit.getLayoutParams();

        // Portrait stacks the buttons vertically with a full-width checkbox column. Landscape or
        // an undefined orientation puts them side by side with a 320dp column and smaller top
        // margins. The casts above require createButton to sit in a FrameLayout and streamNameEdit
        // in a LinearLayout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            checkBoxContainerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            createButtonLp.topMargin = UiUtils.dpToPx(getContext(), 48);
            createButtonLp.rightMargin = UiUtils.dpToPx(getContext(), 4);

            streamNameLp.topMargin = UiUtils.dpToPx(getContext(), 82);
        } else {
            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
            checkBoxContainerLp.width = UiUtils.dpToPx(getContext(), 320);

            createButtonLp.topMargin = UiUtils.dpToPx(getContext(), 8);
            createButtonLp.rightMargin = UiUtils.dpToPx(getContext(), 16);

            streamNameLp.topMargin = UiUtils.dpToPx(getContext(), 40);
        }
    }
}
