/*
 * Drives one VideoEncoder from a GL render loop. encodeFrame applies the pending EncoderConfig,
 * which may create, reconfigure or release the encoder. It then takes a timestamp, from the
 * TimestampSource or from an internal stopwatch under manual timing, and renders the frame with a
 * transform from the rotation difference. A repeated timestamp drops the frame.
 */
package com.android.grafika;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

import app.network.NetworkStats;
import app.util.Stopwatch;
import com.android.grafika.gl.Transforms;

public class VideoEncoderController {
	private static final String TAG = "com.android.grafika.e";

	private final TimestampSource timeSource;
	private final String encoderName;
	private final NetworkStats analytics;
	private int streamIndex;
	private long lastTimestampMs = -1;
	private final Stopwatch timer = new Stopwatch();

	private volatile boolean enabled = true;
	/**
	 * Set when manual timing is switched off, so the next encoded frame restarts the encoder.
	 * Applying a new config clears it.
	 */
	private volatile boolean syncPending;
	private volatile boolean manualTiming;
	private EncodedFrameListener callback;
	private EncoderConfig appliedConfig;
	private EncoderConfig pendingConfig;
	private VideoEncoder encoder;

	public VideoEncoderController(TimestampSource timeSource, String encoderName, NetworkStats analytics) {
		this.timeSource = timeSource;
		this.encoderName = encoderName;
		this.analytics = analytics;
	}

	/**
	 * Only called from encodeFrame after appliedConfig was checked to be non-null.
	 */
	private void setViewport(GL10 gl) {
		if (encoder != null) {
			gl.glViewport(0, 0, appliedConfig.width, appliedConfig.height);
		}
	}

	/**
	 * A failure while signalling end of stream is logged, and the encoder is released anyway.
	 * Clearing appliedConfig makes the next applyConfig configure a new encoder.
	 */
	private void drainAndRelease() {
		try {
			if (encoder != null) {
				encoder.signalEndOfStream();
			}
		} catch (Exception ex) {
			Log.w(TAG, "Failed to drain encoder", ex);
		}
		releaseEncoder();
	}

	private void releaseEncoder() {
		if (encoder != null) {
			encoder.release();
			encoder = null;
			appliedConfig = null;
			Log.d(TAG, "releaseEncoder");
		}
	}

	public void flush() {
		if (encoder != null) {
			encoder.flush();
		}
	}

	/**
	 * Releases without draining and keeps pendingConfig, so the next encodeFrame applies it to a
	 * new encoder.
	 */
	public void disable() {
		if (enabled) {
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
			appliedConfig = null;
			enabled = false;
		}
	}

	/**
	 * Clears both configs, so encodeFrame does nothing until setPendingConfig supplies one.
	 */
	public void reset() {
		enabled = true;
		appliedConfig = pendingConfig = null;
		if (encoder != null) {
			encoder.release();
			encoder = null;
		}
	}

	public void finish() {
		// Same condition as the drain path in encodeFrame.
		if (enabled && !manualTiming) {
			drainAndRelease();
		}
	}

	public boolean supports(int flags) {
		return encoder != null && encoder.isFeatureSupported(flags);
	}

	public void setStreamIndex(int streamIndex) {
		this.streamIndex = streamIndex;
	}

	public void setCallback(EncodedFrameListener callback) {
		this.callback = callback;
	}

	public void setPendingConfig(EncoderConfig pendingConfig) {
		this.pendingConfig = pendingConfig;
	}

	public void encodeFrame(Context context, GL10 gl, int rotation, boolean twoPass, int width, int height) {
		// While enabled and not under manual timing, each call drains and releases the encoder and
		// encodes nothing. Frames pass only when disabled or under manual timing.
		if (enabled) {
			if (!manualTiming) {
				drainAndRelease();
				return;
			}
		}
		applyConfig(context, pendingConfig);
		if (appliedConfig == null) {
			return;
		}
		if (!manualTiming && callback == null) {
			Log.w(TAG, "Callback is null, discarding video frame");
			return;
		}
		if (encoder == null) {
			return;
		}
		if (syncPending) {
			syncPending = false;
			encoder.restart();
		}
		encoder.setListener(callback);

		final long timeMs;
		if (manualTiming) {
			timer.update();
			timeMs = timer.getElapsedMs();
		} else {
			timeMs = timeSource.getTimestamp();
		}
		// Only an exact repeat is dropped; an earlier timestamp still passes.
		if (timeMs == lastTimestampMs) {
			Log.w(TAG, "Non-monotonous timestamp, dropping frame");
			return;
		} else {
			lastTimestampMs = timeMs;
		}
		setViewport(gl);
		// Converts ms to ns: 40 ms becomes 40,000,000, and submitFrame divides it back to 40.
		submitFrame(gl, 1000000L * timeMs, rotation, twoPass, width, height);
	}

	public void setManualTiming(boolean manualTiming) {
		// Only a change from true to false sets syncPending.
		if (this.manualTiming && !manualTiming) {
			syncPending = true;
		}
		this.manualTiming = manualTiming;
	}

	private void applyConfig(Context context, EncoderConfig newConfig) {
		final EncoderConfig cfg = appliedConfig;
		// The same reference skips all work. An equal but distinct config is not reapplied, yet
		// still becomes appliedConfig.
		if (newConfig != cfg) {
			if (newConfig == null || !newConfig.equals(cfg)) {
				try {
					// never taken; keeps the IOException handler below valid
					if (false) {
						throw (IOException) null;
					}
					// A null config releases the encoder, so encodeFrame then returns early
					// because appliedConfig is null.
					if (newConfig == null) {
						if (encoder != null) {
							encoder.release();
							encoder = null;
						}
					} else {
						if (encoder == null) {
							encoder = EncoderFactory.create(context, encoderName, analytics);
						}
						// When disabled, the listener is attached here before configure, as well
						// as in encodeFrame.
						if (!enabled) {
							encoder.setListener(callback);
						}
						encoder.configure(newConfig);
						syncPending = false;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			appliedConfig = newConfig;
		}
	}

	private void submitFrame(GL10 gl, long timestampNs, int rotation, boolean twoPass, int width, int height) {
		if (encoder == null) {
			return;
		}
		// The transform uses the configured rotation minus the frame's, e.g. 90 - 0 = 90.
		encoder.renderFrame(gl, streamIndex, timestampNs / 1000000L, Transforms.getTransform(appliedConfig.rotation - rotation, twoPass), width, height);
	}

	public boolean isEnabled() {
		return enabled;
	}
}
