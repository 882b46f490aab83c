/*
 * Defines the encoder operations FrameEncoderPipeline calls: configuring, rendering a GL texture
 * with a transform matrix, restarting, flushing, draining at end of stream and release.
 */
package com.android.grafika;

import javax.microedition.khronos.opengles.GL10;

import ru.ok.media.utils.Size2;

public interface VideoEncoder {
    void setListener(EncodedFrameListener videoEncoderListener);

    void configure(EncoderConfig config);

    /**
     * timestampMS is milliseconds, as passed by FrameEncoderPipeline.renderFrame.
     */
    void renderFrame(GL10 gl, int cameraTextureId, long timestampMS, float[] texMatrix, int width, int height);

    void signalEndOfStream();

    void restart();

    void flush();

    void release();

    /**
     * feature is passed through from FrameEncoderPipeline.isFeatureSupported.
     */
    boolean isFeatureSupported(int feature);

    boolean isSizeAndRateSupported(Size2 size, int frameRate);
}
