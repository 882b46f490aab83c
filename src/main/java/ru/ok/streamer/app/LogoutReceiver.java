/*
 * Handles the local logout broadcast that MainApplication sends through ApiConfig's logout
 * callback. When a non-anonymous session exists, it starts ApiService with a logout command. When
 * the service reports back on the main thread, it clears the stored session and local state and
 * opens StartActivity.
 */
package ru.ok.streamer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import ok.android.api.logout.LogoutCommand;
import ok.android.api.logout.LogoutHelper;
import ok.android.api.service.ApiService;

import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.main.StartActivity;

public class LogoutReceiver extends BroadcastReceiver {

    public static final String RECEIVE = "ru.ok.streamer.app.LogoutReceiver.RECEIVE";

    @Override
    public void onReceive(Context c, Intent intent) {
        // The broadcast is ignored when there is no stored session key or the session is
        // anonymous.
        if (!AccountUtils.isLoggedIn(c) || AccountUtils.isAuthTokenEmpty(c)) {
            return;
        }

        // The local session and state are cleared once the logout command has run: it sends the
        // session key.
        startApiService(c, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Order matters: logout clears the preferences and runs the AccountUtils
                // callbacks, then the local state is cleared, then the start screen opens.
                AccountUtils.logout(c);
                LogoutHelper.clearLocalState(c);
                StartActivity.start(c, null);
            }
        });
    }

    private void startApiService(Context c, ResultReceiver done) {
        Bundle bundle = LogoutCommand.createLogoutBundle(done);
        Intent i = new Intent(c, ApiService.class);
        i.putExtras(bundle);
        // From Android O on, a background app must use startForegroundService, and the service
        // then has to call startForeground. The "arg_fg" extra goes only on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i.putExtra("arg_fg", true);
            c.startForegroundService(i);
        } else {
            c.startService(i);
        }
    }
}
