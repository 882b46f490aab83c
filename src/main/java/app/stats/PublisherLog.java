package app.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ru.ok.json2.DebugLog;
import ru.ok.media.logging.PlayerListener;

/**
 * Stats of one publishing session (or of a call's audio player): events go to the collector tagged
 * with the network type the device is on when they are sent.
 */
public final class PublisherLog implements PlayerListener {
    private Context context;

    public PublisherLog(Context context) {
        this.context = context.getApplicationContext();
    }

    /** "wifi", "mobile", another transport's name in lower case, or "none" when offline or released. */
    public String getNetworkType() {
        Context context = this.context;
        if (context == null) {
            return "none";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return info.getTypeName().toLowerCase();
        }
    }

    /** kv holds alternating keys and values; the network type is added as "stat_type". */
    public void log(String event, String... kv) {
        String[] all = new String[kv.length + 2];
        System.arraycopy(kv, 0, all, 0, kv.length);
        all[kv.length] = "stat_type";
        all[kv.length + 1] = getNetworkType();
        StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, event, all);
    }

    @Override
    public void logStat(String event, String statType, String param) {
        StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, event, "param", param, "stat_type", statType);
    }

    /** "WIFI", the mobile network type with its operator ("LTE.operator"), or "NONE". */
    @Override
    public String getNetworkName() {
        Context context = this.context;
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName().toUpperCase();
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperatorName();
        return info.getSubtypeName() + (operator == null || operator.isEmpty() ? "" : "." + operator);
    }

    /** Every log line is kept in debuggable builds only. */
    @Override
    public boolean isDetailedLogEnabled() {
        Context context = this.context;
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void log(String line) {
        DebugLog.debug(line);
    }

    public void release() {
        context = null;
    }
}
