/*
 * Derives a QualityReport from the streamer's current video, camera and target sizes and bitrate;
 * a broken-network flag overrides everything.
 */
package ru.ok.streamer.ui.camera.quality;

import ru.ok.media.MediaStreamer;
import ru.ok.media.utils.Size2;

public class QualityMonitor {

	private final MediaStreamer source;
	/**
	 * volatile so a value set on another thread is seen by the next report.
	 */
	private volatile boolean networkBroken;

	public QualityMonitor(MediaStreamer source) {
		this.source = source;
	}

	public QualityReport currentReport() {
		if (networkBroken) {
			return new QualityReport(VideoQuality.Q_DOWN, true, StreamStatus.NETWORK_BROKEN);
		}

		StreamStatus state = StreamStatus.MAX_SUPPORTED;

		Size2 active = source.getVideoSize();
		int activeHeight = active.getMaxDimension();
		int realHeight = source.getCameraSize().getMaxDimension();
		Size2 nominal = source.getTargetSize();
		long bitrate = source.getBitrate();
		// Tier comes from the smaller side, status from the larger ones. Example: camera
		// 1920x1080, video 1280x720, target 1920x1080 gives Q_HD and NETWORK_LIMITED.
		VideoQuality quality = VideoQuality.fromHeight(active.getMinDimension());
		boolean lowBandwidth = (bitrate < 200 * 1000);

		// Full HD keeps MAX_SUPPORTED.
		if (quality != VideoQuality.Q_FULL_HD) {
			if (realHeight == activeHeight) {
				state = StreamStatus.MAX_CAMERA;
			} else if (activeHeight < nominal.getMaxDimension()) {
				state = StreamStatus.NETWORK_LIMITED;
			} else {
				state = StreamStatus.PERFORMANCE_LIMITED;
			}
		}
		return new QualityReport(quality, lowBandwidth, state);
	}

	public void setNetworkBroken(boolean broken) {
		networkBroken = broken;
	}
}
