package ru.ok.streamer.ui.video;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts recording a video for the caller. The result (RESULT_OK) carries the video's Uri under
 * "path_result" and, under "removed", whether the file is the app's own to delete when done.
 */
public final class VideoPicker {

    private VideoPicker() {
    }

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, VideoRecordingActivity.class), requestCode);
    }
}
