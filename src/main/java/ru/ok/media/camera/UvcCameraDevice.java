/*
 * Adapts a com.serenegiant UVCCamera to CameraDevice. setPreviewSize picks the supported size
 * closest to the request, tries MJPEG and then YUYV, and falls back to 640x480 if that size fails.
 * setPreviewTexture wraps the texture in a Surface that this class owns and starts the preview.
 * Torch, zoom and orientation calls do nothing and return fixed answers, and release frees both
 * the camera and the Surface.
 */
package ru.ok.media.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.UVCCamera;

import java.io.IOException;
import java.util.List;

import ru.ok.media.CameraException;
import ru.ok.media.utils.Size2;

public class UvcCameraDevice implements CameraDevice
{
    private static final String logTag = "ru.ok.media.b.c";

    private UVCCamera uvcCamera;
    /**
     * Surface made from the last preview texture; it is released here when replaced or in release.
     */
    private Surface previewSurface;

    UvcCameraDevice(UVCCamera uvcCamera)
    {
        this.uvcCamera = uvcCamera;
    }

    @Override
    public void setZoom(double zoom)
    {
    }

    @Override
    public boolean isTorchOn()
    {
        return false;
    }

    @Override
    public void setDisplayOrientation(int degrees)
    {
    }

    @Override
    public boolean hasTorch()
    {
        return false;
    }

    @Override
    public void setTorch(Context context, boolean on)
    {
        //not supported
    }

    @Override
    public boolean isUsb() {
        return true;
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }

    @Override
    public void setPreviewSize(Size2 s) throws CameraException
    {
        UVCCamera uvcCamera = this.uvcCamera;
        if (uvcCamera == null)
        {
            return;
        }

        // Autofocus is enabled on every size change, before the size list is read.
        uvcCamera.setAutoFocus(true);

        List<com.serenegiant.usb.Size> sizes = uvcCamera.getSupportedSizeList();
        Size2 correctSize = pickClosestSize(s, sizes);

        try
        {
            // If the chosen size fails in both formats, 640x480 is tried once; a failure there
            // propagates as CameraException.
            applyPreviewSize(uvcCamera, correctSize);
        }
        catch (CameraException ex)
        {
            Log.w(logTag, "Failed to set preview size to " + correctSize + "; will use default");

            applyPreviewSize(uvcCamera, new Size2(640, 480));
        }
    }

    private void applyPreviewSize(UVCCamera camera, Size2 size) throws CameraException
    {
        try
        {
            // An IllegalArgumentException for MJPEG triggers a second attempt with the same size
            // in YUYV.
            camera.setPreviewSize(size.getWidth(), size.getHeight(), UVCCamera.FRAME_FORMAT_MJPEG);
        } catch (IllegalArgumentException ex)
        {
            try
            {
                camera.setPreviewSize(size.getWidth(), size.getHeight(), UVCCamera.FRAME_FORMAT_YUYV);
            }
            catch (IllegalArgumentException e)
            {
                // Both formats refused this size.
                throw new CameraException(e);
            }
        }
    }

    private Size2 pickClosestSize(Size2 s, List<com.serenegiant.usb.Size> sizes)
    {
        int targetWidth = s.getWidth();
        int targetHeight = s.getHeight();
        int minDistance = Integer.MAX_VALUE;

        com.serenegiant.usb.Size appropriate = null;

        for (com.serenegiant.usb.Size sz : sizes)
        {
            // The distance adds the width and height differences, each scaled by 1000/targetWidth.
            // Example: target 1280x720 and candidate 640x480 give 640*1000/1280 + 240*1000/1280 =
            // 500 + 187 = 687, while an exact match gives 0.
            int distance = Math.abs(sz.width - targetWidth) * 1000 / targetWidth +
                Math.abs(sz.height - targetHeight) * 1000 / targetWidth;
            // The strict < keeps the earlier entry on a tie.
            if (distance < minDistance)
            {
                appropriate = sz;
                minDistance = distance;
            }
        }

        // An empty size list falls back to 640x480.
        return appropriate == null ? new Size2(640, 480) : new Size2(appropriate.width, appropriate.height);
    }

    @Override
    public Size2 getPreviewSize2()
    {
        UVCCamera uvcCamera = this.uvcCamera;
        if (uvcCamera == null)
        {
            return null;
        }

        com.serenegiant.usb.Size size = uvcCamera.getPreviewSize();
        return new Size2(size.width, size.height);
    }

    @Override
    public void setPreviewTexture(SurfaceTexture previewTexture) throws IOException
    {
        UVCCamera uvcCamera = this.uvcCamera;
        if (uvcCamera == null)
        {
            return;
        }

        Surface previewSurface = this.previewSurface;
        if (previewSurface != null) {
            // The previous Surface is released before a new one replaces it, so repeated calls do
            // not leave old surfaces open.
            previewSurface.release();
        }

        this.previewSurface = new Surface(previewTexture);
        uvcCamera.setPreviewDisplay(this.previewSurface);
        uvcCamera.startPreview();
    }

    @Override
    public int getDisplayRotation()
    {
        // USB frames are reported as needing no rotation and, below, as not front facing.
        return 0;
    }

    @Override
    public boolean isFrontFacing()
    {
        return false;
    }

    @Override
    public void release()
    {
        UVCCamera uvcCamera = this.uvcCamera;
        // Fields are cleared first, so a second release, or any later call, sees null and skips.
        this.uvcCamera = null;
        if (uvcCamera != null) {
            uvcCamera.stopPreview();
            uvcCamera.destroy();
        }

        Surface previewSurface = this.previewSurface;
        if (previewSurface != null) {
            previewSurface.release();
            this.previewSurface = null;
        }
    }
}
