/*
 * Runs a short flow that always ends in finish. On first create it checks read access to storage
 * and asks for it if needed, then launches the system video capture intent and turns its answer
 * into the result for the caller. The result is RESULT_OK with the extras, or RESULT_CANCELED
 * after a denied permission, a device with no capture app, or a capture that returns no Uri.
 */
package ru.ok.streamer.ui.video;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.ok.live.R;

/**
 * Records a video with the device's camera app and hands its Uri back as VideoPicker describes.
 * Reading the recording needs the storage permission below Android 13, which is asked first.
 */
public class VideoRecordingActivity extends AppCompatActivity {
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the capture already runs.
        if (savedInstanceState == null) {
            if (hasStoragePermission()) {
                startCapture();
            } else {
                requestStoragePermission();
            }
        }
    }

    private boolean hasStoragePermission() {
        // From API 33 the check is skipped; below that READ_EXTERNAL_STORAGE must be granted, so a
        // device on API 30 without the grant asks first.
        return Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a denial and
        // cancels.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startCapture() {
        try {
            // When no app handles the capture intent, the call throws rather than returning, and
            // that case is handled below.
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.video_recording_unavailable, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture's answer is handled here.
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // data may be null; without a Uri the result is cancelled even when the camera reported
        // RESULT_OK.
        Uri video = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && video != null) {
            // The camera app keeps the recording in the gallery: it is not the app's to delete.
            setResult(RESULT_OK, new Intent()
                    .putExtra("path_result", video)
                    .putExtra("removed", false));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes whatever the answer, returning control to the caller.
        finish();
    }
}
