package ru.ok.android.video.model;

/**
 * Container format of the video file.
 */
public enum VideoContainer {
    /**
     * HlsVideoSource always uses TS. Other sources pass a container explicitly.
     */
    MP4,
    WEBM,
    TS
}
