/*
 * Creates VideoEncoder instances through a lazily built, process-wide factory. The factory is
 * created once, on the first create call, with EncoderLimits for that call's encoderName. Names
 * passed on later calls are ignored, and every encoder then shares those limits.
 */
package com.android.grafika;

import android.content.Context;

import java.io.IOException;

import ru.ok.media.events.PlayerListener;
import ru.ok.media.limits.EncoderLimits;

/**
 * Creates {@link VideoEncoder} instances.
 */
public class VideoEncoderFactory {
    private static final Object lock = new Object();
    private static Factory factory;

    public static VideoEncoder create(
        Context context, String encoderName, PlayerListener eventSink) throws IOException {
        // The second null check inside the lock stops two threads that race past the first check
        // from both building a factory.
        initFactory(encoderName);
        return factory.create(context, eventSink);
    }

    private static void initFactory(String encoderName) {
        if (factory == null) {
            synchronized (lock) {
                if (factory == null) {
                    final EncoderLimits l = new EncoderLimits(encoderName);
                    factory = new Factory() {
                        @Override
                        public VideoEncoder create(Context context, PlayerListener eventSink) {
                            return new MediaCodecVideoEncoder(context, l, eventSink);
                        }

                        @Override
                        public String getEncoderName() {
                            return MediaCodecVideoEncoder.getEncoderName();
                        }
                    };
                }
            }
        }
    }

    /**
     * Returns null until create has been called at least once.
     */
    public static String getEncoderName() {
        Factory factory = VideoEncoderFactory.factory;
        return factory == null ? null : factory.getEncoderName();
    }

    private interface Factory {
        VideoEncoder create(Context context, PlayerListener eventSink) throws IOException;
        String getEncoderName();
    }
}
