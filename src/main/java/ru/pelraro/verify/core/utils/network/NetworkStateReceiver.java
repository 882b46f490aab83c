/*
 * Switches the manifest-declared connectivity receiver on and off through the package manager and,
 * while it is on, logs on each broadcast whether the active network is connected. Both
 * enableReceiver and disableReceiver go through setEnabled, which changes the component state with
 * DONT_KILL_APP so the running process is not killed.
 */
package ru.pelraro.verify.core.utils.network;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.pelraro.verify.core.utils.Logger;

/**
 * Manifest receiver for connectivity changes; enabled only while some holder waits for the network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public static void enableReceiver(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableReceiver(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * The component name is built from the given context's package and this class, so the setting
     * applies only to this receiver entry in that package.
     */
    private static void setEnabled(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, NetworkStateReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both end up logged as
        // not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        Logger.debug("NetworkStateReceiver", "connected: " + (info != null && info.isConnected()));
    }
}
