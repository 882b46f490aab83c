/*
 * A connectivity broadcast receiver with one optional listener. register sets the listener and
 * subscribes to CONNECTIVITY_ACTION. Each broadcast is reduced by isConnected to a single boolean,
 * which is then passed to the listener.
 */
package ru.ok.streamer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.ok.json2.DebugLog;

public final class NetworkChangeReceiver extends BroadcastReceiver {

    private ConnectivityListener listener;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public void register(Context context, ConnectivityListener listener) {
        // The listener is set before registering, so a broadcast delivered as soon as registration
        // completes still reaches it.
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        listener = null;
        // Android throws IllegalArgumentException if this receiver was not registered with the
        // same context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isConnected(context, intent);
        DebugLog.debugFormat("%s", connected);
        // The field is read once, so a concurrent unregister cannot null it between the check and
        // the call.
        ConnectivityListener current = listener;
        if (current != null) {
            current.onConnectivityChanged(connected);
        }
    }

    /**
     * EXTRA_NO_CONNECTIVITY set to true decides the result without asking the system. A null
     * intent skips that check. A missing ConnectivityManager or no active network gives false, and
     * so does a network that is still CONNECTING.
     */
    public static boolean isConnected(Context context, Intent intent) {
        boolean noConnectivity = intent != null &&
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            return false;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return false;
            }
            NetworkInfo.State state = activeNetwork.getState();
            return state == NetworkInfo.State.CONNECTED;
        }
    }
}
