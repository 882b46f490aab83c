/*
 * Reasons behind the current quality, each chosen by QualityDetector.detect.
 */
package ru.ok.streamer.ui.camera.quality;

public enum QualityLimit {
    MAX_SUPPORTED,
    MAX_CAMERA,
    PERFORMANCE_LIMITED,
    NETWORK_LIMITED,
    NETWORK_BROKEN,
}
