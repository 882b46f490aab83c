/*
 * Opens SessionCreateActivity for a result and passes the "show-as-dialog" extra. Every public
 * method forwards to startSessionCreateForResult.
 */
package ru.ok.streamer.account;

import android.app.Activity;
import android.content.Intent;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class SessionLauncher {

    /**
     * Uses request code 0, so the result arrives in the activity's onActivityResult with code 0.
     */
    public static void startSessionCreate(Activity activity, boolean showAsDialog) {
        startSessionCreateForResult(activity, showAsDialog, 0);
    }

    public static void startSessionCreateForResult(Activity activity, boolean showAsDialog,
                                                   int requestCode) {
        DebugLog.debug("");
        Intent intent =
                new Intent(activity, SessionCreateActivity.class);
        intent.putExtra("show-as-dialog", showAsDialog);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startSessionCreate(Activity activity, boolean showAsDialog, int requestCode) {
        startSessionCreateForResult(activity, showAsDialog, requestCode);
    }

    public static void launch(Activity activity, boolean showAsDialog, int requestCode) {
        startSessionCreateForResult(activity, showAsDialog, requestCode);
    }
}
