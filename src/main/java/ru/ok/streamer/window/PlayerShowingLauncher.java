/*
 * Static helpers that start or stop the floating player by sending command intents to
 * PlayerShowingService, gated on the draw-over-other-apps permission. showOrRequestPermission
 * either starts the player at once and returns true, or opens the system overlay-permission screen
 * under the given request code and returns false, leaving any retry to the activity's result
 * handling.
 */
package ru.ok.streamer.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.ok.api.video.model.Stream;

public final class PlayerShowingLauncher {

    public static boolean showOrRequestPermission(Activity activity, Stream video, int requestCode) {
        if (canShowOverlay(activity)) {
            startPlayer(activity, video);
            return true;
        } else {
            requestOverlayPermission(activity, requestCode);
            return false;
        }
    }

    public static boolean canShowOverlay(Context context) {
        // Before Android M the overlay permission is granted at install time, so only M and later
        // need the runtime check.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(context);
    }

    public static void startPlayer(Context context, Stream video) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_START_PLAYER);
        intent.putExtra(PlayerServiceLauncher.EXTRA_VIDEO, video);
        context.startService(intent);
    }

    public static void stopPlayer(Context context) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_STOP_PLAYER);
        context.startService(intent);
    }

    private static void requestOverlayPermission(Activity activity, int code) {
        // The package URI opens this app's own overlay-permission page instead of the list of all
        // apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, code);
    }
}
