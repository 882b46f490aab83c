/*
 * A storage permission dialog for the gallery. When a rationale for reading external storage is
 * due, the button has the host VideoRecordingActivity request storage permission again and then
 * closes. Otherwise it closes and opens this app's system details page, falling back to the list
 * of applications.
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
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;
import ru.ok.streamer.ui.video.VideoRecordingActivity;

public class StoragePermissionFragment extends PermissionInfoFragment {

    public static DialogFragment newInstance() {
        return new StoragePermissionFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only READ_EXTERNAL_STORAGE is consulted, which matches
        // PermissionUtils.requestStoragePermission asking for that permission alone.
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (showRational) {
            actionButton.setText(R.string.permission_allow_permissions);
            actionButton.setOnClickListener(this::onAllowClicked);
        } else {
            actionButton.setText(R.string.permission_settings);
            actionButton.setOnClickListener(this::onSettingsClicked);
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
        return R.string.permission_allow_gallery_text;
    }

    private void notifyHostPermissionGranted() {
        FragmentActivity activity = getActivity();
        // If the host is any other type of activity, the tap does nothing and the dialog stays
        // open.
        if (activity != null && activity instanceof VideoRecordingActivity) {
            ((VideoRecordingActivity) activity).requestStoragePermission();
            dismiss();
        }
    }

    private void openAppSettings() {
        // The dialog closes before the settings screen opens, so it is gone when the user returns.
        dismiss();
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "ru.ok.live"));
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // This fallback runs where no activity handles the details page; the list opens
            // without this app selected.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }
}
