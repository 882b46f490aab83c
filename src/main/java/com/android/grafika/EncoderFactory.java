/*
 * Creates VideoEncoder objects through one lazily built backend, which makes CodecVideoEncoder
 * instances sharing a single CodecSelector. The backend is built with double-checked locking on
 * the first create call, so only the name passed then is used and later names are ignored.
 */
package com.android.grafika;

import android.content.Context;

import app.codec.CodecSelector;
import app.network.NetworkStats;

public class EncoderFactory {
    private static Backend backend;
    private static final Object lock = new Object();

    public static VideoEncoder create(Context context, String name, NetworkStats analytics) {
        initBackend(name);
        return backend.createEncoder(context, analytics);
    }

    private static void initBackend(String name) {
        if (backend == null) {
            synchronized (lock) {
                if (backend == null) {
                    final CodecSelector selector = new CodecSelector(name);
                    backend = new Backend() {
                        @Override
                        public VideoEncoder createEncoder(Context context, NetworkStats analytics) {
                            return new CodecVideoEncoder(context, selector, analytics);
                        }

                        @Override
                        public String getName() {
                            return CodecVideoEncoder.getCodecName();
                        }
                    };
                }
            }
        }
    }

    /**
     * Returns null until create has run once.
     */
    public static String getEncoderName() {
        return backend == null ? null : backend.getName();
    }

    private interface Backend {
        VideoEncoder createEncoder(Context context, NetworkStats analytics);


		String getName();
    }
}
