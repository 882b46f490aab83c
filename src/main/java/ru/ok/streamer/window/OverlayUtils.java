/*
 * Static helpers that start or stop the floating player by sending command intents to
 * PlayerShowingService, after checking whether the app may draw over other apps. A caller uses
 * startOrRequestPermission: it either launches the player at once or opens the system
 * overlay-permission screen, whose answer comes back to the activity under the given request code.
 */
package ru.ok.streamer.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.ok.api.video.model.Stream;

public final class OverlayUtils {

    /**
     * Returns true when the player was started and false when the permission screen was opened
     * instead; nothing is started in the false case.
     */
    public static boolean startOrRequestPermission(Activity activity, Stream video, long inputPosition, int requestCode) {
        if (canDrawOverlays(activity)) {
            startPlayer(activity, video, inputPosition);
            return true;
        } else {
            requestOverlayPermission(activity, requestCode);
            return false;
        }
    }

    private static void requestOverlayPermission(Activity activity, int requestCode) {
        // The package: URI opens the overlay settings page for this app rather than the list of
        // all apps.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission is granted at install time, so the check passes
        // without asking Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startPlayer(Context context, Stream video, long inputPosition) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_START_PLAYER);
        intent.putExtra(PlayerServiceLauncher.EXTRA_VIDEO, video);
        intent.putExtra(PlayerServiceLauncher.EXTRA_POSITION, inputPosition);
        context.startService(intent);
    }

    public static void stopPlayer(Context context) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_STOP_PLAYER);
        // On Android O and later the stop command goes through startForegroundService, which the
        // service satisfies by calling startForeground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
