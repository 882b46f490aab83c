/*
 * Immutable holder of three renderer switches (YUV-to-RGBA conversion, sample-aspect-ratio
 * compensation and vsync), each fixed at construction and read back through its own getter.
 */
package ru.ok.android.player.util;

/**
 * Renderer switches copied onto ExoPlayerBuilder by PlayerUtils.createRenderersFactory.
 */
public final class RendererOptions {
    private final boolean yuvToRgbaEnabled;
    private final boolean sarCompensationEnabled;
    private final boolean vsyncEnabled;

    /**
     * All three arguments are booleans passed by position, so swapping two still compiles; keep
     * the order yuvToRgba, sarCompensation, vsync.
     */
    public RendererOptions(boolean yuvToRgbaEnabled, boolean sarCompensationEnabled, boolean vsyncEnabled) {
        this.yuvToRgbaEnabled = yuvToRgbaEnabled;
        this.sarCompensationEnabled = sarCompensationEnabled;
        this.vsyncEnabled = vsyncEnabled;
    }

    public boolean isYuvToRgbaEnabled() {
        return yuvToRgbaEnabled;
    }

    public boolean isSarCompensationEnabled() {
        return sarCompensationEnabled;
    }

    public boolean isVsyncEnabled() {
        return vsyncEnabled;
    }
}
