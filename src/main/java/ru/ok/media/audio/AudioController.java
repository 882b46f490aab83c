/*
 * Forwards playback and audio-effect changes from the AudioControl interface to an
 * AudioCaptureNative. Every setter copies the current AudioSettings, changes one or two fields on
 * the copy and pushes the whole snapshot through applySettings. Changes made before setCapture are
 * kept in the settings field and delivered once a capture is attached. Duration and position
 * queries return -1 while no capture is attached.
 */
package ru.ok.media.audio;

import android.util.Log;

import app.core.media.AudioControl;

public class AudioController implements AudioControl {
    private static final String TAG = "ru.ok.media.audio.c";

    private AudioCaptureNative capture;
    /**
     * Stays null until the first setter runs. After that it is replaced on each change rather than
     * edited, so a snapshot already handed to the capture is never modified afterwards.
     */
    private AudioSettings settings;

    /**
     * Does nothing without a capture, so setters called earlier only update the stored snapshot.
     */
    private void applySettings() {
        if (capture != null) {
            capture.applySettings(settings);
        }
    }

    @Override
    public float getDuration() {
        // -1 is the value returned while no capture is attached.
        float duration = -1f;
        if (capture != null) {
            duration = capture.getDuration();
        }
        return duration;
    }

    @Override
    public void setPitch(float pitch) {
        // Copying from null gives the defaults: paused, volume 1, tempo 1 and pitch 1.
        settings = new AudioSettings(settings);
        settings.setPitch(pitch);
        applySettings();
    }

    @Override
    public void setFileShiftMs(int ms) {
        settings = new AudioSettings(settings);
        settings.setFileShiftMs(ms);
        Log.i(TAG, "setFileShiftMS: shift=" + ms);
        applySettings();
    }

    @Override
    public void setMusicPath(String musicPath) {
        settings = new AudioSettings(settings);
        settings.setMusicPath(musicPath);
        applySettings();
    }

    public void setCapture(AudioCaptureNative capture) {
        this.capture = capture;
        // Replays the stored settings to the new capture; they are still null if no setter has run
        // yet.
        applySettings();
    }

    @Override
    public void setMuted(boolean muted) {
        settings = new AudioSettings(settings);
        settings.setMuted(muted);
        applySettings();
    }

    @Override
    public void resume() {
        settings = new AudioSettings(settings);
        settings.setPaused(false);
        applySettings();
    }

    @Override
    public void setVolume(float volume) {
        settings = new AudioSettings(settings);
        settings.setVolume(volume);
        applySettings();
    }

    @Override
    public void setMusicHalfTone(int halfTone) {
        settings = new AudioSettings(settings);
        settings.setMusicHalfTone(halfTone);
        Log.i(TAG, "setMusicHalfTone: " + halfTone);
        applySettings();
    }

    @Override
    public void loadFile(String filePath) {
        settings = new AudioSettings(settings);
        settings.setFilePath(filePath);
        // Loading a file also pauses playback, so resume must be called to start it.
        settings.setPaused(true);
        applySettings();
    }

    @Override
    public long getPosition() {
        long pos = -1;
        if (capture != null) {
            pos = capture.getPosition();
        }
        return pos;
    }

    @Override
    public void setTempo(float tempo) {
        settings = new AudioSettings(settings);
        settings.setTempo(tempo);
        applySettings();
    }

    @Override
    public void pause() {
        settings = new AudioSettings(settings);
        settings.setPaused(true);
        applySettings();
    }
}
