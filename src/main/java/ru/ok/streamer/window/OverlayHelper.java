/*
 * Starts and stops a floating video player by sending command intents to PlayerShowingService. If
 * the app may not draw over other apps, the overlay-permission screen opens instead and the caller
 * gets false, to retry after the result for the given code.
 */
package ru.ok.streamer.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.ok.api.video.model.Stream;

public final class OverlayHelper {

    public static boolean startVideoOverlay(Activity activity, Stream video, int code) {
        if (canDrawOverlay(activity)) {
            startOverlay(activity, video);
            return true;
        }

        requestOverlayPermission(activity, code);
        return false;
    }

    public static void stopOverlay(Context context) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_STOP_PLAYER);

        // From Android O on, the stop command goes through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean canDrawOverlay(Context context) {
        // Below Android M overlays need no runtime grant, so drawing counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startOverlay(Context context, Stream video) {
        Intent intent = new Intent(context, PlayerShowingService.class);
        intent.putExtra(PlayerServiceLauncher.EXTRA_COMMAND, PlayerServiceLauncher.COMMAND_START_PLAYER);
        intent.putExtra(PlayerServiceLauncher.EXTRA_VIDEO, video);
        context.startService(intent);
    }

    private static void requestOverlayPermission(Activity activity, int code) {
        // Only reached on Android M or later, where this settings action exists; the package URI
        // targets this app's entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, code);
    }

}
