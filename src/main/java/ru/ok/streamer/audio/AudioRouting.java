/*
 * Switches the audio manager between communication and normal mode. It turns the speakerphone on
 * only when no headset, Bluetooth or USB output is found. Output detection enumerates devices on
 * API 23 and newer and falls back to older AudioManager checks before that.
 */
package ru.ok.streamer.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public class AudioRouting {
    public static void setCallMode(AudioManager audioManager, boolean enabled) {
        audioManager.setMode(enabled? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        // Disabling call mode always turns the speakerphone off; enabling it turns it on only when
        // no private output is found.
        audioManager.setSpeakerphoneOn(enabled && !hasWiredOrBluetoothOutput(audioManager));
    }

    /**
     * Like setCallMode without changing the audio mode: a headset, Bluetooth or USB output keeps
     * the speakerphone off.
     */
    public static void setSpeakerphone(AudioManager audioManager, boolean enabled) {
        audioManager.setSpeakerphoneOn(enabled && !hasWiredOrBluetoothOutput(audioManager));
    }

    public static boolean hasWiredOrBluetoothOutput(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device: devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        } else {
            // Before API 23 only wired headsets and Bluetooth A2DP are checked, so SCO and USB
            // outputs are not detected.
            return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
        }
    }
}
