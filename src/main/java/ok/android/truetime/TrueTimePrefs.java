package ok.android.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import ok.android.api.ApiConfig;
import ru.ok.sdk.time.ServerTimeCallback;

/**
 * Process-wide singleton that keeps the gap between server time and local time in its own
 * preferences file.
 */
public class TrueTimePrefs implements ServerTimeCallback {
	/**
	 * Volatile so the unsynchronized first check never sees a half-built instance.
	 */
	private static volatile TrueTimePrefs instance = null;
	private SharedPreferences prefs;
	private String prefKey;

	public static TrueTimePrefs getInstance() {
		if (TrueTimePrefs.instance == null) {
			synchronized (TrueTimePrefs.class) {
				if (TrueTimePrefs.instance == null) {
					TrueTimePrefs.instance = new TrueTimePrefs();
				}
			}
		}
		return TrueTimePrefs.instance;
	}

	/**
	 * ApiConfig.instance.context must already be set before the first getInstance() call.
	 */
	private TrueTimePrefs() {
		this.prefs = ApiConfig.instance.context.getSharedPreferences("true_time_pref", Context.MODE_PRIVATE);
		this.prefKey = "pref_true_time";
	}

	/**
	 * Save the offset between server time and system time.
	 * 
	 * @param timestamp
	 *            time in ms
	 */
	@Override
	public void saveServerTime(long timestamp) {
		// A non-positive timestamp is ignored, and the offset saved earlier stays as it was.
		if (timestamp > 0) {
			long offset = timestamp - System.currentTimeMillis();
			// Gaps of 10 s or less count as zero. Server 1,000,050,000 against local 1,000,000,000
			// stores 50,000; a 5,000 gap clears instead.
			if (Math.abs(offset) > 10000) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(prefKey, offset);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				// Clearing drops the stored offset, so getStoredOffset() falls back to 0.
				editor.clear();
				editor.apply();
			}
		}
	}

	/**
	 * Get server time, based on system time and last saved offset
	 * @return server time in ms
	 */
	public long getServerTime() {
		long offset = getStoredOffset();
		return System.currentTimeMillis() + offset;
	}

	public long getStoredOffset() {
		if (prefs != null) {
			return prefs.getLong(prefKey, 0L);
		}
		return 0L;
	}
}
