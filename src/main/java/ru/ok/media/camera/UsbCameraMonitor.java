/*
 * Watches USB attach events for cameras and tells a UsbCameraListener when one is ready or lost.
 * onAttach requests permission for the first matching device. onConnect records the control block
 * and finishes on the executor, where onConnected checks that no disconnect or newer connect has
 * replaced it before publishing it and calling onCameraReady. openCamera then opens a UVCCamera on
 * the published block. start and stop register and unregister the monitor.
 */
package ru.ok.media.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class UsbCameraMonitor implements USBMonitor.OnDeviceConnectListener
{
    private static final String logTag = "ru.ok.media.b.d";

    final private Object lock = new Object();
    final private USBMonitor usbMonitor;
    final private UsbCameraListener listener;
    final private ExecutorService executor;
    /**
     * Volatile, so openCamera on another thread sees the block published by onConnected.
     */
    private volatile USBMonitor.UsbControlBlock controlBlock;
    /** Control block of the latest onConnect not yet followed by onDisconnect; guarded by lock. */
    private USBMonitor.UsbControlBlock pendingBlock;

    public UsbCameraMonitor(Context context, ExecutorService executor, UsbCameraListener listener)
    {
        this.usbMonitor = new USBMonitor(context, this);
        this.listener = listener;
        this.executor = executor;
    }

    public void stop()
    {
        usbMonitor.unregister();
    }

    public void start()
    {
        usbMonitor.register();
    }

    public void destroy()
    {
        usbMonitor.destroy();
        controlBlock = null;
    }

    @Override
    public void onAttach(UsbDevice device)
    {
        Log.i(logTag, "USB device attached: " + device);

        // Matches devices of the USB miscellaneous class with subclass 2; the other criteria are
        // -1 or null.
        DeviceFilter filter = new DeviceFilter(-1, -1, UsbConstants.USB_CLASS_MISC, 2, -1, null, null, null);
        List<UsbDevice> availableDevices = usbMonitor.getDeviceList(filter);
        if (availableDevices == null || availableDevices.isEmpty())
        {
            return;
        }

        UsbDevice firstDevice = availableDevices.get(0);
        // Permission is requested only for the first matching device; any others are ignored.
        usbMonitor.requestPermission(firstDevice);
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew)
    {
        Log.i(logTag, "USB device connected: " + device);

        synchronized (lock)
        {
            pendingBlock = ctrlBlock;
        }
        executor.execute(() -> UsbCameraMonitor.this.onConnected(ctrlBlock));
    }

    private void onConnected(USBMonitor.UsbControlBlock ctrlBlock)
    {
        synchronized (lock)
        {
            // A disconnect, or a second onConnect, before this task runs has changed pendingBlock,
            // so this stale block is dropped.
            if (pendingBlock != ctrlBlock)
            {
                return;
            }
            this.controlBlock = ctrlBlock;
            // Listener callbacks run while the lock is held, both here and in onDisconnect.
            listener.onCameraReady();
        }
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock)
    {
        synchronized (lock)
        {
            pendingBlock = null;
            controlBlock = null;
            listener.onCameraLost();
        }
    }

    public CameraDevice openCamera()
    {
        UVCCamera uvcCamera = new UVCCamera();
        // Uses whatever block is current; if none has been published, controlBlock is null.
        uvcCamera.open(controlBlock);
        return new UvcCameraDevice(uvcCamera);
    }

    @Override
    public void onCancel()
    {
    }

    @Override
    public void onDettach(UsbDevice device)
    {
    }

    public interface UsbCameraListener
    {
        void onCameraReady();
        void onCameraLost();
    }
}
