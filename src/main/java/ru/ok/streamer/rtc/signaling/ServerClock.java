/*
 * Estimates the server's current time from the last meta timestamp plus the local monotonic time
 * elapsed since it arrived. It hands one estimate to a pending callback on the next update.
 */
package ru.ok.streamer.rtc.signaling;

import android.os.SystemClock;

import app.log.GlobalLog;

import ru.ok.android.util.function.Consumer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClock {

	public static final GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("okrtc.Meta");

	private long serverTime;
	private long localTime;

	private AtomicReference<Consumer<Long>> pendingCallback = new AtomicReference<>();

	public void setCallback(Consumer<Long> callback) {
		pendingCallback.set(callback);
	}

	/**
	 * Each update replaces both anchors. getAndSet takes the callback, so it fires at most once
	 * per setCallback.
	 */
	public void updateFromMeta(JSONObject data) throws JSONException {
		long localNow = SystemClock.elapsedRealtime();
		if (localTime != 0) {
			LOG.debug("meta diff " + (localNow - localTime));
		}
		serverTime = data.getJSONObject("meta").getLong("time");
		localTime = localNow;
		Consumer<Long> cb = pendingCallback.getAndSet(null);
		if (cb != null) {
			cb.accept(currentServerTime());
		}
	}

	/**
	 * Returns 0 until the first update sets localTime. Example: serverTime 5000 received at local
	 * 100 and read at local 350 gives 5250.
	 */
	public long currentServerTime() {
		if (localTime == 0) {
			return 0;
		}
		return serverTime + (SystemClock.elapsedRealtime() - localTime);
	}
}
