/*
 * Decides whether the device has a connected network that counts as fast, using the legacy
 * NetworkInfo type and subtype. Wi-Fi always counts; mobile counts for UMTS, HSPA, EVDO, eHRPD and
 * LTE subtypes; every other case gives false.
 */
package ok.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give null.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkConnected(Context context) {
        // A null context counts as not connected.
        if (context == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // A connected but slow network still gives false, for example a mobile link on EDGE.
            return isFastNetworkType(activeNetworkInfo.getType(), activeNetworkInfo.getSubtype());
        } else {
            return false;
        }
    }

    public static boolean isFastNetworkType(int networkType, int networkSubType) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes in neither group, such as NETWORK_TYPE_NR or NETWORK_TYPE_IWLAN,
            // fall through to the final false.
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
            }
        }

        // Other types, for example Ethernet or Bluetooth, never count as fast.
        return false;
    }
}
