/*
 * Static helpers over ContextCompat and ActivityCompat that check, explain and request runtime
 * permissions. The has methods test a list of permissions. The rationale methods OR together the
 * rationale flags of a fixed group. The request methods collect only the permissions not yet
 * granted and pass them, with the caller's request code, to the system request. A pair checked
 * together, such as fine and coarse location or read and write storage, is added in full when
 * either member is missing.
 */
package ru.ok.streamer.ui.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    /**
     * Returns false at the first permission that is not granted; with no arguments the loop is
     * skipped and the result is true.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The mirror of hasAllPermissions: true at the first granted permission, and false for an
     * empty list.
     */
    public static boolean hasAnyPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when either the camera or the microphone calls for a rationale; both flags are always
     * evaluated.
     */
    public static boolean shouldShowCameraOrMicRationale(Activity activity) {
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA);
        boolean showRationalMic = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECORD_AUDIO);
        return showRational || showRationalMic;
    }

    /**
     * The same check as for camera and microphone, widened with both storage permissions; any one
     * true flag gives true.
     */
    public static boolean shouldShowMediaRationale(Activity activity) {
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA);
        boolean showRationalMic = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECORD_AUDIO);
        boolean showRationalRead = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean showRationalWrite = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return showRational || showRationalMic || showRationalRead || showRationalWrite;
    }

    /**
     * Location is requested along with camera and microphone. Example: camera granted, microphone
     * missing, coarse location granted and fine location missing gives RECORD_AUDIO,
     * ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION, because location is checked as one pair.
     */
    public static void requestCameraAndMic(Activity activity, int requestCode) {
        List<String> permissions = new ArrayList<>();
        if (!hasAllPermissions(activity, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!hasAllPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!hasAllPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * True if any one of the SMS, call log, call or phone-state permissions calls for a rationale.
     */
    public static boolean shouldShowCallRationale(Activity activity) {
        boolean sms = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_SMS);

        boolean smsReceive = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECEIVE_SMS);

        boolean callIn = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CALL_LOG);

        boolean callOut = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CALL_PHONE);

        boolean phone = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_PHONE_STATE);

        return sms || smsReceive || callIn || callOut || phone;
    }

    public static void requestMediaPermissions(Activity activity, int requestCode) {
        List<String> permissions = new ArrayList<>();
        if (!PermissionUtils.hasAllPermissions(activity, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!PermissionUtils.hasAllPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // Example: with camera, microphone and read granted and only write missing, the request
        // holds both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
        if (!PermissionUtils.hasAllPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked and requested here; write access is not included.
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        List<String> permissions = new ArrayList<>();

        if (!PermissionUtils.hasAllPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * The request goes through the fragment, so the result arrives at the fragment's
     * onRequestPermissionsResult and not at the activity's.
     */
    public static void requestRecordAudio(Fragment fragment, int requestCode) {
        List<String> permissions = new ArrayList<>();
        if (!PermissionUtils.hasAllPermissions(fragment.getContext(), Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        fragment.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
    }
}
