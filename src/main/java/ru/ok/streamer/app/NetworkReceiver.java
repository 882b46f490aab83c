/*
 * Watches connectivity broadcasts and forwards each connected or disconnected result to one
 * optional listener. register stores the listener and subscribes to CONNECTIVITY_ACTION;
 * unregister clears it and unsubscribes, so the two calls must be paired. Each connected broadcast
 * also triggers GCM registration.
 */
package ru.ok.streamer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.ok.log.Logger;
import ru.ok.streamer.app.gcm.GcmRegistrar;

public final class NetworkReceiver extends BroadcastReceiver {
    private ConnectivityListener listener;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean hasConnection);
    }

    public void register(Context context, ConnectivityListener l) {
        // Only one listener is held; a second register call replaces the first.
        this.listener = l;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        listener = null;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasConnection = isConnected(context, intent);
        Logger.log("%s", hasConnection);

        if (hasConnection) {
            GcmRegistrar.register(context);
        }

        // Read into a local so an unregister between the null check and the call cannot cause a
        // null dereference.
        final ConnectivityListener l = listener;
        if (l != null) {
            l.onConnectivityChanged(hasConnection);
        }
    }

    /**
     * The intent may be null; then only the active network state is checked.
     */
    public static boolean isConnected(Context context, Intent intent) {
        final boolean noConnectivity =
                intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // The explicit no-connectivity extra wins without asking ConnectivityManager.
        if (noConnectivity) {
            return false;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        // Only CONNECTED counts; for example CONNECTING gives false.
        return networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
