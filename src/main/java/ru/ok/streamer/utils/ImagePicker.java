/*
 * Builds a chooser intent offering every activity that can pick an image from the media store.
 * When camera permission allows, it also offers every activity that can capture a photo into a
 * private file shared through a FileProvider. After the chosen activity returns, getResultUri
 * gives either the URI it returned or the URI of that file. Both methods use the same fixed temp
 * file, so a photo written by a camera app is found by its path.
 */
package ru.ok.streamer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    final boolean cameraEnabled;
    final String chooserTitle;
    final Activity activity;
    final String authoritySuffix;

    public ImagePicker(final boolean cameraEnabled,
                       final String chooserTitle,
                       final Activity activity,
                       final String authoritySuffix) {
        this.cameraEnabled = cameraEnabled;
        this.chooserTitle = chooserTitle;
        this.activity = activity;
        this.authoritySuffix = authoritySuffix;
    }

    public Intent createChooserIntent() {
        List<Intent> allIntents = new ArrayList<>();
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra("return-data", true);
        // The authority is authoritySuffix plus .provider and must match a declared FileProvider
        // covering the files directory. The camera app receives this content URI with read and
        // write grants.
        final Uri uri = FileProvider.getUriForFile(activity, authoritySuffix + ".provider", getTempFile(activity));
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        photoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        allIntents = addIntentActivities(activity, allIntents, galleryIntent);
        boolean shouldAddCamera = false;
        // On Android M and later, camera activities are added only when this app holds CAMERA
        // permission; cameraEnabled only decides whether the skip is logged. Below M, camera
        // activities are always added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                shouldAddCamera = true;
            } else if (cameraEnabled) {
                Log.d("ImagePicker","skip camera image pick because have no permission");
            }
        } else {
            shouldAddCamera = true;
        }
        if (shouldAddCamera) {
            allIntents = addIntentActivities(activity, allIntents, photoIntent);
        }

        // Returns null when no activity can handle either intent, so callers must check before
        // starting it.
        Intent chooserIntept = null;
        if (allIntents.size() > 0) {
            // The last intent becomes the chooser's target, and the rest are passed as initial
            // intents. Example: two gallery apps and one camera app make the camera intent the
            // target and the two gallery intents extras.
            chooserIntept = Intent.createChooser(allIntents.remove(allIntents.size() - 1), chooserTitle);
            chooserIntept.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[0]));
        }
        return chooserIntept;
    }

    /**
     * Adds one copy of src per resolving activity, each pinned to that activity's package, appends
     * them to dst and returns the same list.
     */
    private List<Intent> addIntentActivities(Context context, List<Intent> dst, Intent src) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(src, 0);
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(src);
            intent.setPackage(packageName);
            dst.add(intent);
        }
        return dst;
    }

    public Uri getResultUri(int resultCode, Intent data) {
        File tempImage  = getTempFile(activity);
        Uri uriSource = null;
        if (resultCode == Activity.RESULT_OK) {
            // No returned data means a camera app wrote into the temp file, so that file's URI is
            // used; any result code other than RESULT_OK gives null.
            if (data == null || data.getData() == null) {
                uriSource = Uri.fromFile(tempImage);
            } else {
                uriSource = data.getData();
            }
        }
        return uriSource;
    }

    private File getTempFile(Context context) {
        // Always the same path under the app's files directory; the parent directories are created
        // on every call.
        File imageDir = new File(context.getFilesDir(), "picker_images");
        File imageFile = new File(imageDir, "tempImage");
        if (imageFile.getParentFile() != null) {
            imageFile.getParentFile().mkdirs();
        }
        return imageFile;
    }

}
