package app.stats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stats of one publishing session: events go to the collector tagged with the network type the
 * device is on when they are sent.
 */
public final class PublisherLog {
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

    public void release() {
        context = null;
    }
}
