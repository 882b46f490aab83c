/*
 * Feeds GL-rendered frames into a lazily created VideoEncoder. A config may be set at any time,
 * but drawFrame applies it on the render thread through reconfigure, creating, reconfiguring or
 * releasing the encoder as needed. start, reset and the stopped flag control the lifecycle. While
 * stopped with the external clock, each drawFrame drains and releases the encoder. Timestamps come
 * from the TimeSource or, in internal-clock mode, from a stopwatch. Leaving internal-clock mode
 * queues an encoder restart for the next frame.
 */
package com.android.grafika;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

import app.util.Stopwatch;
import com.android.grafika.util.MatrixUtil;
import ru.ok.media.events.PlayerListener;

/**
 * Wraps video encoder and perform frame render to it.
 */
public class FrameEncoderPipeline {
    private static final String TAG = "com.android.grafika.d";

    private final TimeSource timeSource;
    private final String encoderName;
    private final PlayerListener eventSink;

    private VideoEncoder encoder;
    private EncoderConfig config;
    /**
     * The config the current encoder was configured with; null means nothing is applied yet.
     */
    private EncoderConfig appliedConfig;

    private int textureId;
    private EncodedFrameListener callback;

    private volatile boolean useInternalClock;
    /**
     * Holds the last rendered timestamp, so a repeated timestamp drops the frame.
     */
    private long lastTimestamp = -1;
    private final Stopwatch clock = new Stopwatch();

    private volatile boolean stopped = true;
    /**
     * Set when leaving internal-clock mode; drawFrame then calls encoder.restart once before
     * rendering.
     */
    private volatile boolean needsRestart;

    public FrameEncoderPipeline(TimeSource timeSource, String encoderName, PlayerListener eventSink) {
        this.timeSource = timeSource;
        this.encoderName = encoderName;
        this.eventSink = eventSink;
    }

    private void applyViewport(GL10 gl) {
        if (encoder != null) {
            // The GL viewport matches the encoder's configured frame size, not the display size.
            gl.glViewport(0, 0, appliedConfig.width, appliedConfig.height);
        }
    }

    public boolean isFeatureSupported(int feature) {
        VideoEncoder encoder = this.encoder;
        return encoder != null && encoder.isFeatureSupported(feature);
    }

    public void flush() {
        VideoEncoder encoder = this.encoder;
        if (encoder != null) {
            encoder.flush();
        }
    }

    public void setCallback(EncodedFrameListener callback) {
        this.callback = callback;
    }

    public void setConfig(EncoderConfig config) {
        this.config = config;
    }

    /**
     * Clearing both configs makes later reconfigure calls a no-op until a new config is set. The
     * encoder is released here.
     */
    public synchronized void reset() {
        stopped = true;
        config = null;
        appliedConfig = null;
        VideoEncoder encoder = this.encoder;
        if (encoder != null) {
            encoder.release();
            this.encoder = null;
        }
    }

    /**
     * Has no effect unless stopped. Clearing appliedConfig makes the next drawFrame configure a
     * fresh encoder from config.
     */
    public void start() {
        if (!stopped) {
            return;
        }

        VideoEncoder encoder = this.encoder;
        if (encoder != null) {
            encoder.release();
            this.encoder = null;
        }
        appliedConfig = null;
        stopped = false;
    }

    /**
     * Drains and releases only when already stopped and the internal clock is off; otherwise it
     * does nothing.
     */
    public void stop() {
        if (stopped && !useInternalClock) {
            drainAndRelease();
        }
    }

    /**
     * The order matters: apply any pending config, require a callback unless on the internal
     * clock, apply a pending restart, attach the listener, then check the timestamp and render.
     */
    public synchronized void drawFrame(Context context, GL10 gl, int surfaceRotation, boolean mirrorH, int displayWidth, int displayHeight) {
        if (stopped && !useInternalClock) {
            drainAndRelease();
            return;
        }

        reconfigure(context, config);

        if (appliedConfig == null) {
            return;
        }

        if (!useInternalClock && callback == null) {
            Log.w(TAG, "Callback is null, discarding video frame");
            return;
        }

        if (encoder == null) {
            return;
        }

        if (needsRestart) {
            needsRestart = false;
            encoder.restart();
        }

        encoder.setListener(callback);

        final long timestampMS;
        if (useInternalClock) {
            clock.startIfNotStarted();
            timestampMS = clock.elapsed();
        } else {
            timestampMS = timeSource.getTimestampMS();
        }

        // Only exact repeats are rejected: two frames both at 1500 ms render only the first.
        if (timestampMS == lastTimestamp) {
            Log.w(TAG, "Non-monotonous timestamp, dropping frame");
            return;
        }

        lastTimestamp = timestampMS;

        applyViewport(gl);
        // Converted to nanoseconds here; renderFrame divides back, so 33 ms becomes 33000000 ns
        // and then 33 ms again.
        renderFrame(gl, timestampMS * 1000 * 1000/* ns */, surfaceRotation, mirrorH, displayWidth, displayHeight);
    }

    public void setUseInternalClock(boolean useInternalClock) {
        // Only a change from internal to external clock queues a restart.
        if (this.useInternalClock && !useInternalClock) {
            needsRestart = true;
        }
        this.useInternalClock = useInternalClock;
    }

    private void reconfigure(Context context, EncoderConfig config) {
        // Identity gives a fast exit. An equal but distinct config is not reapplied, yet it still
        // becomes appliedConfig below.
        if (config == appliedConfig) {
            return;
        }

        if (config == null || !config.equals(appliedConfig)) {
            try {
                if (config == null) {
                    VideoEncoder encoder = this.encoder;
                    if (encoder != null) {
                        encoder.release();
                        this.encoder = null;
                    }
                } else {
                    if (encoder == null) {
                        encoder = VideoEncoderFactory.create(context, encoderName, eventSink);
                    }

                    // The listener is attached only while running.
                    if (!stopped) {
                        encoder.setListener(callback);
                    }

                    encoder.configure(config);
                    // A restart still pending is dropped once the encoder is configured.
                    needsRestart = false;
                }
            } catch (IOException e) {
                // Encoder creation failures are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        this.appliedConfig = config;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    private void renderFrame(GL10 gl, long timestampNS, int surfaceRotation, boolean mirrorH, int width, int height) {
        VideoEncoder encoder = this.encoder;
        if (encoder == null) {
            return;
        }

        // Example: config rotation 90 and surface rotation 270 give -180, which goes to
        // rotationMatrix as it is.
        int totalRotation = appliedConfig.rotation - surfaceRotation;
        encoder.renderFrame(gl, textureId, timestampNS / 1000 / 1000, MatrixUtil.rotationMatrix(totalRotation, mirrorH), width, height);
    }

    private void drainAndRelease() {
        // A drain failure is only logged, so the encoder is still released.
        try {
            VideoEncoder encoder = this.encoder;
            if (encoder != null) {
                encoder.signalEndOfStream();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to drain encoder", e);
        }
        releaseEncoder();
    }

    private void releaseEncoder() {
        VideoEncoder encoder = this.encoder;
        if (encoder != null) {
            encoder.release();
            this.encoder = null;
            Log.d(TAG, "releaseEncoder");
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
