// Stand-in for UVCCamera's com.serenegiant.usb.UVCCamera (library not served): there is no native
// UVC driver, so an opened camera offers only 640x480 and delivers no frames to its surface.
package com.serenegiant.usb;

import android.view.Surface;

import java.util.Collections;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final Size ONLY_SIZE = new Size(640, 480);

    private USBMonitor.UsbControlBlock block;
    private Size previewSize = ONLY_SIZE;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalStateException("no USB device");
        }
        block = ctrlBlock;
    }

    public synchronized List<Size> getSupportedSizeList() {
        return block == null ? Collections.<Size>emptyList() : Collections.singletonList(ONLY_SIZE);
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (block == null || width != ONLY_SIZE.width || height != ONLY_SIZE.height
                || (frameFormat != FRAME_FORMAT_YUYV && frameFormat != FRAME_FORMAT_MJPEG)) {
            throw new IllegalArgumentException("unsupported preview " + width + "x" + height + " format " + frameFormat);
        }
        previewSize = ONLY_SIZE;
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Ignored here, while the library sends the focus setting to the camera.
     */
    public synchronized void setAutoFocus(boolean autoFocus) {
    }

    public synchronized void setPreviewDisplay(Surface surface) {
    }

    public synchronized void startPreview() {
    }

    public synchronized void stopPreview() {
    }

    public synchronized void destroy() {
        block = null;
    }
}
