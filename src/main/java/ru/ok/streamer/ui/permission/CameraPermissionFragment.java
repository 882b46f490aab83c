/*
 * A permission dialog for camera capture. When a rationale is due, the action button tells a host
 * CameraAccessListener activity and closes. Otherwise it closes and opens this app's system
 * details screen, and falls back to the list of applications if that screen cannot be opened.
 */
package ru.ok.streamer.ui.permission;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;

public class CameraPermissionFragment extends PermissionInfoFragment {

    public static DialogFragment newInstance() {
        return new CameraPermissionFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // shouldShowCameraOrMicRationale is true when a rationale is due for camera or microphone. So
        // the allow path is offered only while a system prompt can still appear.
        if (PermissionUtils.shouldShowCameraOrMicRationale(getActivity())) {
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
        return R.string.permission_camera_capture_activity_text;
    }

    private void notifyHostPermissionGranted() {
        FragmentActivity activity = getActivity();
        // If the host activity does not implement CameraAccessListener, the tap does nothing and
        // the dialog stays open.
        if (activity != null && activity instanceof CameraAccessListener) {
            ((CameraAccessListener) activity).onPermissionGranted();
            dismiss();
        }
    }

    private void openAppSettings() {
        // The dialog is closed before settings open, so it is gone when the user comes back.
        dismiss();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "ru.ok.live"));
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // This fallback runs where no activity handles the details screen; the list opens
            // without this app selected.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Host activities implement this to learn that the user tapped the allow button.
     */
    public interface CameraAccessListener {
        void onPermissionGranted();
    }
}
