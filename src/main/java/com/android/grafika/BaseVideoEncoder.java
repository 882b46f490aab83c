/*
 * Encodes H.264 ("video/avc") video with MediaCodec. Subclasses create `codec`, build its format
 * with createFormat and set it up with configureCodec, then call drainOutput to pull encoded
 * output. drainOutput runs on the caller's thread and sends codec config straight to the listener.
 * It posts each frame buffer to a private handler thread, where onOutputBuffer copies it into a
 * new direct buffer with 50 bytes of headroom, returns the codec buffer and hands the copy to the
 * listener. The shared `codec` reference decides whether posted frames are still delivered: once
 * it is stopped or replaced, frames already posted are dropped.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import app.codec.CodecSelector;
import app.media.BufferUtils;
import app.network.NetworkStats;
import ru.ok.media.utils.AvcUtil;
import ru.ok.media.utils.BufferBatch;
import ru.ok.media.utils.FrameSize;

public abstract class BaseVideoEncoder implements VideoEncoder {
    private static final String TAG = "com.android.grafika.j";
    /**
     * Bound to handlerThread's looper, so frame copying and listener calls run off the thread that
     * drains the codec.
     */
    protected final Handler handler;
    private final HandlerThread handlerThread;
    private final CodecSelector codecSelector;
	/**
	 * Set by subclasses. onOutputBuffer compares against it to spot frames from a stopped or
	 * replaced codec, and stopCodec sets it to null.
	 */
	protected MediaCodec codec;
    /**
     * Reused by every dequeue in drainOutput, so drainOutput copies the fields a frame needs
     * before posting it.
     */
    private final MediaCodec.BufferInfo bufferInfo;
    private final EventTimer eventTimer;
    private EncodedFrameListener callback;
    /**
     * Read when a frame is delivered, not when it is dequeued, so a change also affects frames
     * already posted.
     */
    protected int frameFlags;

    public BaseVideoEncoder(CodecSelector codecSelector, NetworkStats analytics) {
        eventTimer = new EventTimer(analytics, "venc");
        bufferInfo = new MediaCodec.BufferInfo();
        handlerThread = new HandlerThread("EncoderHandlerThread");
        // Started before getLooper, which only returns a looper for a running thread.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.codecSelector = codecSelector;
    }

    /**
     * Runs on the handler thread and is synchronized with release, so the codec cannot be released
     * during a copy.
     */
    private synchronized void onOutputBuffer(MediaCodec codec, int index, ByteBuffer outputBuffer, long presentationTimeUs, boolean keyFrame) {
        // A stopped or replaced codec no longer owns this index, so nothing is released for it.
        if (this.codec != codec) {
            // it's obsolete now
            return;
        }
        final EncodedFrameListener callback = this.callback;
        // With no listener the frame is dropped, but the buffer still goes back to the codec so
        // its output buffers are not used up.
        if (callback == null) {
            this.codec.releaseOutputBuffer(index, false);
            return;
        }
        // For example, 4000 remaining bytes give a 4050-byte buffer, and convertToMp4 fills it
        // from outputBuffer starting at offset 50.
        ByteBuffer data = ByteBuffer.allocateDirect(outputBuffer.remaining() + 50); // 50 bytes kept free in front of the frame data
        data.position(50);
        AvcUtil.convertToMp4(outputBuffer, data);
        // Released only after the copy, because the codec may reuse the buffer as soon as it gets
        // it back.
        this.codec.releaseOutputBuffer(index, false);
        callback.onEncodedFrame(new FrameBuffer(data), presentationTimeUs, keyFrame, frameFlags);
    }

    @Override
    public void setCallback(EncodedFrameListener googleFrameListener) {
        callback = googleFrameListener;
    }

    /**
     * Stop and release have separate try blocks, so a failing stop still releases. Afterwards
     * codec is null in every case, which makes queued onOutputBuffer calls return early.
     */
    protected void stopCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (RuntimeException ex) {
                Log.w(TAG, "Failed to stop encoder", ex);
            }
            try {
                codec.release();
            } catch (RuntimeException ex) {
                Log.w(TAG, "Failed to release encoder", ex);
            }
            codec = null;
        }
    }

    /**
     * Synchronized with onOutputBuffer, so a copy in progress finishes before the codec stops.
     * quitSafely (API 18+) still runs messages that are already due, while quit on older releases
     * discards pending ones.
     */
    @Override
    public synchronized void release() {
        eventTimer.stop();
        stopCodec();
        callback = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
    }

    /**
     * Any runtime failure while querying capabilities counts as unsupported.
     */
    public boolean canEncode(MediaCodec codecInfo, FrameSize videoSize, int maxFps) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 only a size limit applies: 1280x720 passes with short side 720, while
            // 1920x1080 fails.
            return videoSize.getShortSide() <= 720;
        }
        try {
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCodecInfo().getCapabilitiesForType("video/avc");
            if (!caps.getVideoCapabilities().isSizeSupported(videoSize.getWidth(), videoSize.getHeight())) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the frame rate is checked too. A null range counts as unsupported.
                Range<Double> r = caps.getVideoCapabilities().getAchievableFrameRatesFor(videoSize.getWidth(), videoSize.getHeight());
                if (r == null) {
                    return false;
                }
                // The upper bound must strictly exceed maxFps: a range up to 30.0 rejects maxFps
                // 30 but accepts 29.
                return r.getUpper() > maxFps;
            }

            // On API 21 and 22 the size check alone decides.
            return true;
        } catch (RuntimeException ex) {
            Log.w(TAG, "Failed to query encoder capabilities", ex);
        }
        return false;
    }

	/**
	 * An iFrameInterval of -1 leaves the key-frame interval unset. The max input size is set only
	 * when the selector returns one for this codec name and pixel count, e.g. 921600 for 1280x720.
	 */
	protected MediaFormat createFormat(int width, int height, int bitrate, int fps, int colorFormat, String codecName, int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		Integer maxSize = codecSelector.getMaxInputSize(codecName, width * height);
        if (maxSize != null) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        if (iFrameInterval != -1) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        }
        return format;
    }

    void configureCodec(MediaFormat format) {
        // Requires codec to exist already. Below API 18 the timer gets the name "old". The timer
        // also gets the short side, e.g. 720 for 1280x720.
        String codecName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? codec.getName() : "old";
        eventTimer.start(codecName, Math.min(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Dequeues with a zero timeout, so it never waits: it returns as soon as nothing is ready, and
     * otherwise stops only at the end-of-stream flag. With endOfInput it first signals end of
     * input on API 18+.
     */
    void drainOutput(final boolean endOfInput) {
        if (endOfInput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codec.signalEndOfInputStream();
        }

        // Array-style buffer access, which must be fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] outBuffers = codec.getOutputBuffers();
        for (; ; ) {
            bufferInfo.flags = 0;
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outBuffers = codec.getOutputBuffers();
            } else {
                final EncodedFrameListener callback = this.callback;
                if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    Log.d(TAG, "encoder output format changed: " + newFormat);
                    if (callback != null) {
	                    ByteBuffer csd1 = newFormat.getByteBuffer("csd-1");
	                    ByteBuffer csd0 = newFormat.getByteBuffer("csd-0");
                        // Joins csd-0 then csd-1 into one array, and only a non-null result is
                        // sent.
                        byte[] config = BufferUtils.toByteArray(Arrays.asList(csd0, csd1), 0, false);
                        if (config != null) {
                            callback.onCodecConfig(config);
                        }
                    }
                } else if (encoderStatus < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else { // encoderStatus >= 0
                    ByteBuffer outputData = outBuffers[encoderStatus];
                    if (outputData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    // Config buffers go to the listener on this thread. Setting size to 0 sends
                    // them to the immediate release below instead of the frame path.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (callback != null) {
                            // write encoder config (SPS + PPS)
                            outputData.position(bufferInfo.offset);
                            outputData.limit(bufferInfo.offset + bufferInfo.size);

                            byte[] config = BufferUtils.toByteArray(Collections.singletonList(outputData), 0, false);
                            if (config != null) {
                                callback.onCodecConfig(config);
                            }
                        }
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        // Captures the codec current at dequeue time so onOutputBuffer can tell if
                        // it was replaced. Position and limit mark the frame bytes. The buffer is
                        // then released on the handler thread, not here.
                        final MediaCodec codec = this.codec;
                        outputData.position(bufferInfo.offset);
                        outputData.limit(bufferInfo.offset + bufferInfo.size);
                        final long presentationTimeUs = bufferInfo.presentationTimeUs;
                        final boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        handler.post(() -> onOutputBuffer(codec, encoderStatus, outputData, presentationTimeUs, keyFrame));
                    } else {
                        codec.releaseOutputBuffer(encoderStatus, false);
                    }

                    // Only end of stream leaves the loop by break, and reaching it without
                    // endOfInput logs a warning.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }
        if (!endOfInput) {
            Log.w(TAG, "reached end of stream unexpectedly");
        }
    }

    /**
     * Wraps one frame buffer as a single-entry BufferBatch. onStart only defers to the base class.
     */
    private static class FrameBuffer extends BufferBatch {
        public FrameBuffer(ByteBuffer data) {
            super(Collections.singletonList(data));
        }

        @Override
        protected void onStart() {
            super.onStart();
        }
    }

}
