/*
 * A permission dialog for location. When the system would show a rationale for fine or coarse
 * location, the button asks the parent CreateStreamFragment to request permissions again and then
 * closes. Otherwise it closes and opens this app's system settings page, or the list of
 * applications if that page cannot be opened. The allow path goes to the parent fragment, not the
 * activity, so this dialog has to be shown as a child of CreateStreamFragment.
 */
package ru.ok.streamer.ui.permission;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.ok.live.R;
import ru.ok.streamer.ui.camera.CreateStreamFragment;

public class LocationPermissionFragment extends PermissionInfoFragment {

    public static DialogFragment newInstance() {
        return new LocationPermissionFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user has chosen not to be asked again, so in either case the settings route is
        // offered.
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!showRational) {
            actionButton.setText(R.string.permission_settings);
            actionButton.setOnClickListener(this::onSettingsClicked);
        } else {
            actionButton.setText(R.string.permission_allow_permissions);
            actionButton.setOnClickListener(this::onAllowClicked);
        }
    }

    private void onAllowClicked(View view) {
        notifyHostPermissionGranted();
    }

    private void onSettingsClicked(View view) {
        openAppSettings();
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.permission_allow_location_text;
    }

    private void notifyHostPermissionGranted() {
        Fragment parent = getParentFragment();
        // With any other parent, or none, the tap does nothing and the dialog stays open.
        if (parent != null && parent instanceof CreateStreamFragment) {
            ((CreateStreamFragment) parent).requestPermissions();
            dismiss();
        }
    }

    private void openAppSettings() {
        dismiss();
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "ru.ok.live"));
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // This fallback runs where the per-app details screen cannot be resolved.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }
}
