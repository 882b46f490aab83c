package ru.ok.android.video.model;

/**
 * Describe video stream protocol how to access and get video.
 */
public enum  VideoType {
    /**
     * HlsVideoSource always reports HLS, and OfflineVideoSource always reports OFFLINE.
     */
    MP4,
    HLS,
    DASH,
    RTMP,
    OFFLINE
}
