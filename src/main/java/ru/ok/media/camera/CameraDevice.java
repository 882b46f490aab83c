/*
 * Common contract for built-in and USB cameras, covering torch, preview size and texture,
 * orientation, zoom and release. Camera1Device and UvcCameraDevice implement it, and the USB one
 * reports no torch, no zoom and no rotation.
 */
package ru.ok.media.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.io.IOException;

import ru.ok.media.CameraException;
import ru.ok.media.utils.Size2;

public interface CameraDevice
{
    boolean hasTorch();
    void setTorch( Context context, boolean on);
    boolean isTorchOn();
    void setPreviewSize(Size2 s) throws CameraException;
    Size2 getPreviewSize2();
    void setPreviewTexture( SurfaceTexture previewTexture) throws IOException;
    void setDisplayOrientation( int degrees);
    int getDisplayRotation();
    boolean isFrontFacing();
    void setZoom( double zoom);
    void release();
    boolean isUsb();
    boolean isBuiltIn();
}
