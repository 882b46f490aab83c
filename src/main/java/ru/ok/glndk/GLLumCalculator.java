/*
 * Owns a native luminance calculator from the lum library through a handle made in the
 * constructor: setSize configures it, calculate returns a float from it, and release frees it.
 */
package ru.ok.glndk;

public class GLLumCalculator {
    static {
        System.loadLibrary("lum");
    }

    private static native long native_createInstance();
    private static native void native_release(long instance);
    private static native void native_setSize(long instance, int width, int height);
    private static native float native_calculate(long instance);

    /**
     * Fixed for the object's lifetime and not cleared by release.
     */
    private final long handle;

    public GLLumCalculator() {
        handle = native_createInstance();
    }

    public void release() {
        native_release(handle);
    }

    public void setSize(int width, int height) {
        native_setSize(handle, width, height);
    }

    public float calculate() {
        return native_calculate(handle);
    }
}
