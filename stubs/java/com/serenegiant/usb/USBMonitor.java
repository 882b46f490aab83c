// Stand-in for UVCCamera's com.serenegiant.usb.USBMonitor (library not served): watches USB
// attach/detach broadcasts and hands out control blocks for devices the app may use.
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel();
    }

    /** Access to one opened device. */
    public static class UsbControlBlock {
        /**
         * Opens nothing and holds no connection; the library's control block opens the device when
         * it is made.
         */
        UsbControlBlock() {
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private BroadcastReceiver receiver;
    private boolean destroyed;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        if (destroyed || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else {
                    // Every detached device gets onDisconnect with a fresh block, even one never
                    // connected; the library calls it only for a device it had opened.
                    listener.onDisconnect(device, new UsbControlBlock());
                    listener.onDettach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        for (UsbDevice device : getDeviceList(null)) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public synchronized void destroy() {
        unregister();
        destroyed = true;
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> out = new ArrayList<>();
        if (usbManager == null) {
            return out;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) {
                out.add(device);
            }
        }
        return out;
    }

    /**
     * Connects the device when the app already holds USB permission for it, else cancels (the
     * stand-in shows no permission dialog).
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager != null && device != null && usbManager.hasPermission(device)) {
            listener.onConnect(device, new UsbControlBlock(), true);
        } else {
            listener.onCancel();
        }
    }
}
