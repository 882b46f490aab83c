// Stand-in for UVCCamera's com.serenegiant.usb.Size (library not served): a frame size.
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
