/*
 * Statuses QualityMonitor assigns to a report, from full quality to broken network.
 */
package ru.ok.streamer.ui.camera.quality;

public enum StreamStatus {
	MAX_SUPPORTED,
	MAX_CAMERA,
	PERFORMANCE_LIMITED,
	NETWORK_LIMITED,
	NETWORK_BROKEN,
}
