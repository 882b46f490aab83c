/*
 * Thin Java face of a native GL scene in the lum library, addressed by a handle created with
 * beauty enabled. Callers feed it per-frame inputs (camera texture id, largest palm rectangle,
 * face landmarks, rotation matrix and its inverse, average luminance) and drive rendering through
 * bind, draw and unbind. getTextureId and getFeatures read results back. Only the size is mirrored
 * on the Java side, to filter repeated setSize calls; all other state lives natively.
 */
package ru.ok.glndk;

import android.graphics.RectF;

public class GLScene {
    static {
        System.loadLibrary("lum");
    }

    private static native long native_createInstance(boolean beautyEnabled);
    private static native void native_setConfig(long scene, byte[] bytes);
    private static native void native_setCameraTextureId(long scene, int textureId);
    private static native void native_setBiggestPalm(long scene, RectF biggestPalm);
    private static native void native_bind(long scene);
    private static native void native_draw(long scene);
    private static native void native_unbind(long scene);

    private static native void native_setLandmarks(long scene, float[] landmarks);
    private static native void native_setFaceRotationMatrix(long scene, float[] matrix33);
    private static native void native_setFaceRotationMatrixInv(long scene, float[] matrix33inv);

    private static native int native_getTextureId(long scene);
    private static native void native_release(long scene);
    private static native String[] native_getFeatures(long scene);
    private static native void native_setBeautyEnabled(long scene, boolean enabled);
    private static native void native_setSize(long scene, int width, int height);
    private static native void native_setAvgLum(long scene, float lum);

    private final long handle;
    /**
     * -1 never equals a real size, so the first setSize always reaches native code.
     */
    private int width = -1;
    private int height = -1;

    public GLScene() {
        // Beauty starts enabled; setBeautyEnabled can switch it later.
        handle = native_createInstance(true);
    }

    public void setConfig(byte[] bytes) {
        native_setConfig(handle, bytes);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        // Skips the native call when nothing changed: setSize(1280, 720) twice sends only the
        // first call, while setSize(720, 720) afterwards sends again because the width differs.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            native_setSize(handle, width, height);
        }
    }

    public void setCameraTextureId(int textureId) {
        native_setCameraTextureId(handle, textureId);
    }

    public void setBiggestPalm(RectF biggestPalm) {
        native_setBiggestPalm(handle, biggestPalm);
    }

    public void draw() {
        native_draw(handle);
    }

    public void bind() {
        native_bind(handle);
    }

    public void unbind() { native_unbind(handle); }

    public void setLandmarks(float landmarks[]) {
        native_setLandmarks(handle, landmarks);
    }

    public void setFaceRotationMatrix(float matrix33[]) {
        native_setFaceRotationMatrix(handle, matrix33);
    }

    public void setFaceRotationMatrixInv(float matrix33Inv[]) {
        native_setFaceRotationMatrixInv(handle, matrix33Inv);
    }

    /**
     * The handle and the cached width and height stay set after release.
     */
    public void release() {
        native_release(handle);
    }

    public int getTextureId() {
        return native_getTextureId(handle);
    }

    public String[] getFeatures() {
        return native_getFeatures(handle);
    }

    public void setBeautyEnabled(boolean enabled) {
        native_setBeautyEnabled(handle, enabled);
    }

    public void setAvgLum(float avgLum) {
        native_setAvgLum(handle, avgLum);
    }
}
