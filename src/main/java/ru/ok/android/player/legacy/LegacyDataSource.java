/*
 * Deprecated holder that pairs a SimpleExoPlayer with its ListeningBandwidthMeter in final fields
 * and implements the method-less LegacyDataSourceApi.
 */
package ru.ok.android.player.legacy;

import com.google.android.exoplayer2.SimpleExoPlayer;

import ru.ok.android.player.bandwidth.ListeningBandwidthMeter;

@Deprecated
public class LegacyDataSource implements LegacyDataSourceApi{
	private final SimpleExoPlayer delegate;
	private final ListeningBandwidthMeter bandwidthMeter;

	public LegacyDataSource(final SimpleExoPlayer delegate, final ListeningBandwidthMeter bandwidthMeter) {
		this.delegate = delegate;
		this.bandwidthMeter = bandwidthMeter;
	}
}
