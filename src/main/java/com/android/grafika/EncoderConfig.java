/*
 * Holds an immutable set of encoder settings: size, rotation, bitrate, frame rate and key-frame
 * interval. FrameEncoderPipeline compares a new config against the one it last applied. An equal
 * config, even as a different object, does not reconfigure the encoder.
 */
package com.android.grafika;

/**
 * Encoder configuration.
 */
public class EncoderConfig {
    final int width;
    final int height;
    /**
     * Compared against the surface rotation when the frame transform is built in
     * FrameEncoderPipeline.
     */
    final int rotation;
    final int bitrate;
    final int frameRate;
    final int iFrameIntervalSeconds;

    public EncoderConfig(int width, int height, int rotation, int bitrate, int frameRate, int iFrameIntervalSeconds) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iFrameIntervalSeconds = iFrameIntervalSeconds;
    }

    /**
     * Two configs are equal only when all six fields match, and only when both are exactly
     * EncoderConfig rather than a subclass.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EncoderConfig that = (EncoderConfig) o;

        if (width != that.width) return false;
        if (height != that.height) return false;
        if (rotation != that.rotation) return false;
        if (bitrate != that.bitrate) return false;
        if (frameRate != that.frameRate) return false;
        return iFrameIntervalSeconds == that.iFrameIntervalSeconds;
    }

    @Override
    public String toString() {
        return "EncoderConfig{" +
                "width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", bitrate=" + bitrate +
                ", frameRate=" + frameRate +
                ",  iframeIntervalSeconds=" + iFrameIntervalSeconds +
                '}';
    }
}
