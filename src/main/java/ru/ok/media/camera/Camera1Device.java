/*
 * Wraps an android.hardware.Camera as a CameraDevice. open finds the first camera with the
 * requested facing, picks a continuous or auto focus mode and returns a device, or null when no
 * camera matches. Every other method reads the camera field first and returns early once release
 * has cleared it. Most changes are a get, modify and set of Camera.Parameters. The orientation
 * last passed to setDisplayOrientation is kept, so setPreviewSize can reapply it and
 * getDisplayRotation can combine it with the sensor orientation.
 */
package ru.ok.media.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

import com.android.grafika.PreviewSizeChooser;
import ru.ok.media.utils.Size2;

public class Camera1Device implements CameraDevice
{
    private static final String logTag = "ru.ok.media.b.a";

    private Camera camera;
    private final int cameraId;
    private final boolean frontFacing;
    /**
     * Last degrees passed to setDisplayOrientation; 0 until then.
     */
    private int displayOrientation;

    private Camera1Device(Camera camera, int cameraId, boolean frontFacing)
    {
        this.camera = camera;
        this.cameraId = cameraId;
        this.frontFacing = frontFacing;
    }

    @Override
    public void setZoom(double zoom)
    {
        Camera camera = this.camera;
        if (camera == null)
        {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported())
        {
            return;
        }

        // zoom is a relative factor: 1 keeps the current level, and each 0.1 above or below moves
        // it by a tenth of the range. Example: level 10, max 60 and zoom 1.1 give 10 + 0.1*60 =
        // 16. Zoom 0.5 gives 10 - 30 = -20, which is clamped to 0 below.
        double newZoom = params.getZoom() + (zoom - 1) * params.getMaxZoom();
        if( newZoom > params.getMaxZoom())
        {
            newZoom = params.getMaxZoom();
        }

        if( newZoom < 0)
        {
            newZoom = 0;
        }

        // The cast truncates, so 16.9 becomes 16.
        params.setZoom( (int) newZoom);
        camera.setParameters(params);
    }

    @Override
    public boolean isTorchOn()
    {
        Camera camera = this.camera;
        if (camera == null)
        {
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        return Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(params.getFlashMode());
    }

    @Override
    public void setDisplayOrientation(int degrees)
    {
        Camera camera = this.camera;
        if (camera == null)
        {
            return;
        }
        displayOrientation = degrees;
        camera.setDisplayOrientation(degrees);
    }

    @Override
    public boolean hasTorch()
    {
        Camera camera = this.camera;
        if (camera == null)
        {
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        List<String> supportedModes = params.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without flash support, so null counts as
        // no torch.
        return supportedModes != null && supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void setPreviewSize(Size2 size) {
        Camera camera = this.camera;
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        PreviewSizeChooser.setBestPreviewSize(parameters, size);
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);
        // Reapplies the stored orientation after the parameter update. If setDisplayOrientation
        // was never called, this is 0.
        camera.setDisplayOrientation(displayOrientation);
    }

    @Override
    public Size2 getPreviewSize2() {
        Camera camera = this.camera;
        if (camera == null) {
            return null;
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        return new Size2(previewSize.width, previewSize.height);
    }

    @Override
    public void setTorch(Context context, boolean on)
    {
        // The flash feature check comes before the null check, so context must be non-null even
        // after release.
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            return;
        }

        Camera camera = this.camera;
        if (camera == null)
        {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        String desiredMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;

        List<String> supportedModes = params.getSupportedFlashModes();
        // A request for a mode the camera does not list is ignored without error; turning the
        // torch off is also skipped when FLASH_MODE_OFF is not listed.
        if (supportedModes == null || !supportedModes.contains(desiredMode))
        {
            return;
        }

        params.setFlashMode(desiredMode);
        camera.setParameters(params);
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException
    {
        Camera camera = this.camera;
        if (camera == null)
        {
            return;
        }

        camera.setPreviewTexture(surfaceTexture);
        camera.startPreview();
    }

    @Override
    public int getDisplayRotation()
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Front cameras count rotation the other way. Example: front orientation 270 with display
        // 0 gives (-270 - 0) mod 360 = 90; back 90 with display 0 also gives 90.
        int degrees = frontFacing ? -cameraInfo.orientation : cameraInfo.orientation;
        // Java's % keeps the sign, so adding 360 before the second % maps the result into 0..359:
        // (-270 - 0) % 360 = -270, +360 = 90.
        return ((degrees - displayOrientation) % 360 + 360) % 360;
    }

    @Override
    public boolean isFrontFacing()
    {
        return frontFacing;
    }

    @Override
    public boolean isUsb() {
        return false;
    }

    @Override
    public boolean isBuiltIn() {
        return true;
    }

    @Override
    public void release()
    {
        Camera camera = this.camera;
        // The field is cleared before the camera is released, so a repeated call, or any later
        // method, sees null and returns without touching the released camera.
        this.camera = null;
        if (camera == null)
        {
            return;
        }

        camera.stopPreview();
        camera.release();
    }

    public static CameraDevice open(int cameraFacing)
    {
        int cameraId = findCameraId(cameraFacing);
        // No camera has this facing.
        if (cameraId < 0) {
            return null;
        }

        Camera camera = Camera.open(cameraId);
        if( camera == null) {
            return null;
        }

        Camera.Parameters params = camera.getParameters();

        // Focus preference is continuous video, then continuous picture, then auto; if none is
        // listed, the camera keeps its own mode.
        List<String> modes = params.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        camera.setParameters(params);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // Facing is read again from CameraInfo rather than taken from cameraFacing.
        return new Camera1Device(camera, cameraId, cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int findCameraId(int cameraFacing)
    {
        // One CameraInfo is reused for each index. The first index whose facing equals
        // cameraFacing wins, and -1 means none matched.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; ++i)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing)
            {
                return i;
            }
        }

        return -1;
    }

    public static int getCameraCount()
    {
        return Camera.getNumberOfCameras();
    }
}
