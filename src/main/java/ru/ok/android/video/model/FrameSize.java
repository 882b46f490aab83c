/*
 * Lists common video resolutions from 144p to 2160p, each with width, height and a precomputed
 * pixel area, e.g. 1280 × 720 = 921600 for _720p.
 */
package ru.ok.android.video.model;

/**
 * Describe video frame size (width x height)
 */
public enum FrameSize {
    _144p(256, 144),
    _240p(426, 240),
    _360p(640, 360),
    _480p(853, 480),
    _720p(1280, 720),
    _1080p(1920, 1080),
    _1440p(2560, 1440),
    _2160p(3840, 2160);

    public final int height;
    public final int width;
    public final int area;

    FrameSize(int width, int height) {
        this.height = height;
        this.width = width;
        this.area = width * height;
    }


    @Override
    public String toString() {
        // Prints height first, e.g. _720p gives "FrameSize : 720X1280".
        return "FrameSize : " + height + "X" + width;
    }
}
