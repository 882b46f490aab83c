/*
 * Wraps an Android MediaCodec H.264 ("video/avc") encoder for subclasses: it checks device
 * capabilities, builds the MediaFormat, configures the codec and drains its output. Subclasses
 * must assign codec before calling configureCodec or drain. drain runs on the caller's thread and
 * polls output without blocking. It sends codec config bytes straight to the listener and posts
 * each frame to a private handler thread. On that thread the frame is copied into a new direct
 * buffer, the codec buffer is released and the listener gets the copy. release and deliverBuffer
 * are both synchronized, and deliverBuffer compares codec references, so a delivery never runs on
 * a codec that was released or replaced.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import ru.ok.media.events.PlayerListener;
import ru.ok.media.format.CodecConfigBuilder;
import ru.ok.media.limits.EncoderLimits;
import ru.ok.media.utils.AvcUtil;
import ru.ok.media.utils.FrameBufferHolder;
import ru.ok.media.utils.Size2;

public abstract class AbstractVideoEncoder implements VideoEncoder {
    private static final String TAG = "com.android.grafika.i";

    /**
     * Supplies an optional maximum input size, looked up by codec name and pixel count.
     */
    private final EncoderLimits limits;
    /**
     * Emits "venc_start"/"venc_stop" analytics events, keyed by codec name and the smaller frame
     * dimension.
     */
    private final EventTimer timer;
    /**
     * One BufferInfo is reused by every drain iteration, so any value needed after a post is
     * copied out first.
     */
    private final MediaCodec.BufferInfo bufferInfo;

    /**
     * Started in the constructor and quit only in release; frame delivery runs on it, off the
     * draining thread.
     */
    private final HandlerThread handlerThread;
    protected final Handler handler;

    protected int trackId;
    protected MediaCodec codec;

    /**
     * Read into a local before each use, because release sets it to null.
     */
    private EncodedFrameListener listener;

    public AbstractVideoEncoder(EncoderLimits limits, PlayerListener eventSink) {
        this.timer = new EventTimer(eventSink, "venc");
        this.bufferInfo = new MediaCodec.BufferInfo();

        this.handlerThread = new HandlerThread("EncoderHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        this.limits = limits;
    }

    @Override
    public void setListener(EncodedFrameListener listener) {
        this.listener = listener;
    }

    /**
     * Before API 21 only the smaller side is checked, so 1280x720 passes and 1920x1080 fails. From
     * API 21 the size must be supported. From API 23 the achievable frame rate must also be
     * strictly higher than frameRate: an upper bound of 30.0 with frameRate 30 gives false.
     */
    public boolean checkCodecSupport(MediaCodec codec, Size2 size, int frameRate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // no capability info before API 21, filter by dimension only
            return size.getMinDimension() <= 720;
        }

        try {
            final MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType("video/avc");
            if (!capabilities.getVideoCapabilities().isSizeSupported(size.getWidth(), size.getHeight())) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Range<Double> achievableFrameRates =
                    capabilities.getVideoCapabilities().getAchievableFrameRatesFor(size.getWidth(), size.getHeight());
                return achievableFrameRates != null && achievableFrameRates.getUpper() > frameRate;
            }

            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to query encoder capabilities", e);
        }

        return false;
    }

    /**
     * An iframe value of -1 leaves the key-frame interval key out of the format. The max input
     * size key is set only when limits returns a value for the codec name and pixel count, for
     * example 921600 for 1280x720.
     */
    protected MediaFormat createFormat(int width, int height, int bitrate, int frameRate, int colorFormat, String codecName, int iframe) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

        Integer maxSize = limits.maxInputSize(codecName, width * height);
        if (maxSize != null) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        if (iframe != -1) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframe);
        }

        return format;
    }

    /**
     * codec must already be assigned. The timer event key uses "old" as the codec name below API
     * 18, so a 1280x720 format there starts event "old.720". A repeated key does not restart the
     * timer.
     */
    void configureCodec(MediaFormat format) {
        String codecName = "old";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codecName = codec.getName();
        }

        timer.start(codecName, Math.min(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)));

        // Null surface and crypto; the ENCODE flag makes the codec an encoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    public synchronized void release() {
        // Stops the timer, releases the codec and listener, then ends the handler thread. Because
        // this is synchronized with deliverBuffer, any posted delivery that runs afterwards finds
        // codec null and returns.
        timer.stop();

        releaseCodec();
        listener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
    }

    protected void releaseCodec() {
        if (codec != null) {
            // stop and release are tried separately so that a failed stop still leads to release,
            // and the field is cleared either way.
            try {
                codec.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed to stop encoder", e);
            }

            try {
                codec.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed to release encoder", e);
            }

            codec = null;
        }
    }

    /**
     * Pulls every ready output buffer without blocking. The loop ends on INFO_TRY_AGAIN_LATER or
     * after an end-of-stream buffer, so with endOfStream set it does not wait for the codec to
     * finish.
     */
    void drain(boolean endOfStream) {
        // End of input is signalled only from API 18.
        if (endOfStream && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codec.signalEndOfInputStream();
        }

        // Legacy buffer array, indexed by the dequeued output index and refreshed on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

        do {
            bufferInfo.flags = 0;
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else {
                final EncodedFrameListener listener = this.listener;
                if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // pass csd-0 and csd-1 of the new format on as config data
                    MediaFormat newFormat = codec.getOutputFormat();
                    Log.d(TAG, "encoder output format changed: " + newFormat);

                    if (listener != null) {
                        // Combines the new format's two parameter buffers into one config blob for
                        // the listener.
                        byte[] data = CodecConfigBuilder.build(Arrays.asList(
                            newFormat.getByteBuffer("csd-0"),
                            newFormat.getByteBuffer("csd-1")), 0, false);
                        if (data != null) {
                            listener.onConfigData(data);
                        }
                    }
                } else if (encoderStatus < 0) {
                    // Unexpected status
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Config buffers go to onConfigData. Their size is then set to zero, so they
                    // are released at once instead of being posted as a frame.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (listener != null) {
                            ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                            ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                            byte[] configData = CodecConfigBuilder.build(
                                Collections.singletonList(encoderOutputBuffer), 0, false);
                            if (configData != null) {
                                listener.onConfigData(configData);
                            }
                        }

                        bufferInfo.size = 0;
                    }

                    // A frame's output index is not released here; deliverBuffer releases it after
                    // copying on the handler thread.
                    if (bufferInfo.size != 0) {
                        final MediaCodec codec = this.codec;

                        ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                        ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                        // pts and key-frame flag are copied now because bufferInfo is overwritten
                        // on the next iteration.
                        final long pts = bufferInfo.presentationTimeUs;
                        final boolean isSyncFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Passes the current codec along so that deliverBuffer can tell whether it
                        // was released or replaced in the meantime.
                        handler.post(() -> onOutputBuffer(codec, encoderStatus, encoderOutputBuffer, pts, isSyncFrame));
                    } else {
                        codec.releaseOutputBuffer(encoderStatus, false);
                    }

                    // After the end-of-stream buffer, drain returns instead of polling again.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                        }
                        return;
                    }
                }
            }
        } while (true);
    }

    private void onOutputBuffer(MediaCodec codec, int encoderStatus, ByteBuffer encoderOutputBuffer, final long pts, final boolean isSyncFrame) {
        deliverBuffer(codec, encoderStatus, encoderOutputBuffer, pts, isSyncFrame);
    }

    /**
     * Runs on the handler thread. If this.codec no longer matches the posted codec, the frame is
     * skipped without touching either codec.
     */
    private synchronized void deliverBuffer(MediaCodec codec, int encoderStatus, ByteBuffer encoderOutputBuffer, long pts, boolean isSyncFrame) {
        if (this.codec != codec) {
            return;
        }

        EncodedFrameListener listener = this.listener;
        // With no listener the frame is dropped, but the codec buffer is still returned.
        if (listener == null) {
            this.codec.releaseOutputBuffer(encoderStatus, false);
            return;
        }

        // Example: a 10000-byte frame gets a 10050-byte direct buffer, and the copy is written
        // starting at offset 50.
        ByteBuffer data = ByteBuffer.allocateDirect(encoderOutputBuffer.remaining() + 50);
        ((Buffer) data).position(50); // leave 50 bytes free in front of the frame data
        AvcUtil.copyToMp4(encoderOutputBuffer, data);

        // Released only after the copy, so the codec can reuse the buffer while the listener holds
        // its own data.
        this.codec.releaseOutputBuffer(encoderStatus, false);

        listener.onEncodedFrame(new EncodedBuffer(data), pts, isSyncFrame, trackId);
    }

    @Override
    public void signalEndOfStream() {
        drain(true);
    }

    /**
     * Wraps the single copied frame buffer as a FrameBufferHolder.
     */
    private static class EncodedBuffer extends FrameBufferHolder {
        public EncodedBuffer(ByteBuffer byteBuffer) {
            super(Collections.singletonList(byteBuffer));
        }

        @Override
        protected void onRelease() {
            super.onRelease();
        }
    }
}
