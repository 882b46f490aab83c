/*
 * Lazily creates one ListeningBandwidthMeter per process and returns it on every later call;
 * synchronized, so concurrent first calls share one instance.
 */
package ru.ok.android.player.bandwidth;

import android.content.Context;

public final class BandwidthMeterProvider {

    private static ListeningBandwidthMeter instance;

    public static synchronized ListeningBandwidthMeter getInstance(final Context context) {
        if (null == instance) {
            // Only the first caller's context is used; contexts passed later are ignored.
            instance = new ListeningBandwidthMeter(context);
        }
        return instance;
    }

}
