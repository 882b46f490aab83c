/*
 * Keeps the difference between a server-reported clock and the device clock in private
 * SharedPreferences and adds it to the device time on request. accept records the offset, and
 * getTrueTime and getOffset read it. A missing offset counts as zero.
 */
package ok.android.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import ok.android.api.ApiConfig;

import ru.ok.json.LongListener;

public class TrueTimeManager implements LongListener {
    private static volatile TrueTimeManager instance;

    private SharedPreferences prefs;
    private String prefKey;

    /**
     * Double-checked locking on the volatile field creates a single instance. The first call needs
     * ApiConfig.instance.context to be set already.
     */
    public static TrueTimeManager getInstance() {
        if (instance == null) {
            synchronized (TrueTimeManager.class) {
                if (instance == null)
                    instance = new TrueTimeManager();
            }
        }
        return instance;
    }

    private TrueTimeManager() {
        this.prefKey = "pref_true_time";
        this.prefs = ApiConfig.instance.context.getSharedPreferences("true_time_pref", Context.MODE_PRIVATE);
    }

    // Stores the offset to the server clock only when it exceeds 10 seconds, otherwise drops it.
    @Override
    public void accept(long serverTime) {
        // A server time of zero or less is ignored, and the previous offset stays in place.
        if (serverTime > 0) {
            long diff = serverTime - System.currentTimeMillis();
            // For example, a server time 20,000 ms ahead stores 20000, so getTrueTime adds 20
            // seconds. A server time 9,000 ms ahead clears the stored value, and the offset
            // becomes 0.
            if (Math.abs(diff) > 10000) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(prefKey, diff);
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
            }
        }
    }

    public long getTrueTime() {
        long offset = getOffset();
        return System.currentTimeMillis() + offset;
    }

    public long getOffset() {
        long offset = 0;
        if (prefs != null) {
            offset = prefs.getLong(prefKey, 0);
        }
        return offset;
    }
}
