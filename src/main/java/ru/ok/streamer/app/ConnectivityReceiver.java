/*
 * Turns connectivity-change broadcasts into a connected or disconnected callback for one listener.
 * register stores the listener and subscribes to CONNECTIVITY_ACTION, and unregister clears it and
 * unsubscribes, so the two calls must pair up on the same Context. isConnected can also be called
 * directly to read the current state.
 */
package ru.ok.streamer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        public void onConnectivityChanged(boolean connected);
    }

    private ConnectivityListener listener;

    public void unregister(Context context) {
        listener = null;
        context.unregisterReceiver(this);
    }

    public void register(Context context, ConnectivityListener listener) {
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isConnected(context, intent);
        if (listener != null) listener.onConnectivityChanged(connected);
    }

    public static boolean isConnected(Context context, Intent intent) {
        // A true no-connectivity extra short-circuits to false; a null intent skips this check and
        // relies on the active network alone.
        boolean noConnectivity = intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                false);
        if (noConnectivity) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null) return false;
        // Only the CONNECTED state counts, so a network that is still connecting reports false.
        return active.getState() == NetworkInfo.State.CONNECTED;
    }
}
