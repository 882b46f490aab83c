/*
 * Builds intents that start or stop PlayerShowingService, tagging each with a command code and,
 * for starting, the stream and playback position as extras. startPlayerOrRequest checks the
 * overlay permission first: with it the player starts, and without it the system overlay settings
 * screen opens for the caller's package, so the caller must handle the result and call again.
 */
package ru.ok.streamer.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.ok.api.video.model.Stream;

public final class PlayerServiceLauncher {

    public static final String EXTRA_COMMAND = "extra_command";
    public static final String EXTRA_VIDEO = "extra_video";
    public static final String EXTRA_POSITION = "extra_position";

    /**
     * Values stored under EXTRA_COMMAND that tell the service which action to take.
     */
    public static final int COMMAND_START_PLAYER = 0;
    public static final int COMMAND_STOP_PLAYER = 1;

    private static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * start mini player at specified position
     * @param context  context
     * @param video    video to play
     * @param position video position
     */
    public static void startPlayer(Context context, Stream video, long position) {
        Intent serviceIntent = new Intent(context, PlayerShowingService.class);
        serviceIntent.putExtra(EXTRA_COMMAND, COMMAND_START_PLAYER);
        serviceIntent.putExtra(EXTRA_VIDEO, video);
        serviceIntent.putExtra(EXTRA_POSITION, position);
        context.startService(serviceIntent);
    }

    /**
     * Returns true when the player was started, or false when the permission screen was launched
     * instead; requestCode comes back in the activity's result callback.
     */
    public static boolean startPlayerOrRequest(Activity origin, Stream video,
                                               long position, int requestCode) {

        if (hasOverlayPermission(origin)) {
            startPlayer(origin, video, position);
            return true;
        } else {
            requestOverlayPermission(origin, requestCode);
            return false;
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        // Settings.canDrawOverlays exists only from API 23, so earlier versions are treated as
        // permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    public static void stopPlayerService(Context context) {
        Intent serviceIntent = new Intent(context, PlayerShowingService.class);
        serviceIntent.putExtra(EXTRA_COMMAND, COMMAND_STOP_PLAYER);

        // From API 26 the stop command is sent with startForegroundService, and earlier versions
        // use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
