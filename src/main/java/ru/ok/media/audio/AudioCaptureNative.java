package ru.ok.media.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * The karaoke audio engine behind AudioCaptureController: plays the backing track (filePath) with
 * the music gain as volume, paused while filePaused is set, started from fileShiftMs. Mixing the
 * microphone into the stream, pitch and loopback belong to the native publisher and are kept here
 * only as the last settings applied. Call from one thread (the UI thread).
 */
public class AudioCaptureNative {
    private static final String TAG = "AudioCaptureNative";

    private MediaPlayer player;
    private CaptureSettings applied;
    private boolean prepared;

    public void applySettings(CaptureSettings settings) {
        CaptureSettings old = applied;
        applied = settings;
        // null: nothing set yet (the controller attaches before any setting)
        String path = settings == null ? null : settings.getFilePath();
        if (path == null || path.isEmpty()) {
            releasePlayer();
            return;
        }
        boolean opened = old == null || player == null || !path.equals(old.getFilePath());
        if (opened) {
            open(path);
        }
        if (!prepared) {
            return;
        }
        player.setVolume(settings.getMusicGain(), settings.getMusicGain());
        if (opened ? settings.getFileShiftMs() > 0 : old.getFileShiftMs() != settings.getFileShiftMs()) {
            player.seekTo(Math.max(0, settings.getFileShiftMs()));
        }
        if (settings.isFilePaused()) {
            if (player.isPlaying()) {
                player.pause();
            }
        } else if (!player.isPlaying()) {
            player.start();
        }
    }

    private void open(String path) {
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            prepared = true;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "cannot open " + path, e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Current position in the backing track (ms), -1 when nothing is open.
     */
    public long getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public float getVolume() {
        return applied != null ? applied.getMusicGain() : 1f;
    }

    public void release() {
        releasePlayer();
        applied = null;
    }
}
