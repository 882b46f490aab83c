package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.ok.android.util2.StreamUtils;

/**
 * Karaoke's headset check and its track cache: downloaded backing tracks (id.mp3) and lyrics
 * (id.json) live in a "karaoke" folder of the app's cache directory.
 */
public final class HeadsetUtils {
    private HeadsetUtils() {
    }

    /**
     * True when wired or Bluetooth headphones are the output, so the backing track is not picked
     * up by the microphone.
     */
    public static boolean isHeadsetConnected(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = device.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        }
        //noinspection deprecation
        return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
    }

    /**
     * The karaoke cache root; clearing it drops every downloaded track.
     */
    public static String getCachePath(Context context) {
        return new File(context.getCacheDir(), "karaoke").getAbsolutePath();
    }

    /**
     * The folder downloads go to, created when missing.
     */
    public static String getTracksDir(Context context) {
        File dir = new File(getCachePath(context), "tracks");
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Deletes the folder with everything in it; false if something stayed.
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        boolean ok = true;
        if (children != null) {
            for (File child : children) {
                ok &= child.isDirectory() ? deleteDirectory(child) : child.delete();
            }
        }
        return dir.delete() && ok;
    }

    /**
     * The file's text (UTF-8), or null when it cannot be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
