/*
 * Holds mutable audio-processing options: music and file paths, a file shift in milliseconds, a
 * half-tone shift, volume, tempo, pitch, and paused, muted and looping flags. The package-private
 * constructors either copy every field from another instance or, given null, start paused with
 * volume, tempo and pitch at 1.0.
 */
package ru.ok.media.audio;

public class AudioProcessingSettings {
    private String musicPath;
    private boolean paused;
    private String filePath;
    private int fileShiftMs;
    private int musicHalfTone;
    private float volume;
    private float tempo;
    private float pitch;
    /**
     * Has no setter, so it is set only by copying from a defaults instance and otherwise stays
     * false.
     */
    private boolean muted;
    private boolean looping;

    AudioProcessingSettings() {
        this(null);
    }

    /**
     * Copies values field by field through the getters, so later changes to defaults do not affect
     * this instance; the paths share the same immutable String objects.
     */
    AudioProcessingSettings(AudioProcessingSettings defaults) {
        if (defaults != null) {
            this.musicPath = defaults.getMusicPath();
            this.paused = defaults.isPaused();
            this.filePath = defaults.getFilePath();
            this.fileShiftMs = defaults.getFileShiftMs();
            this.musicHalfTone = defaults.getMusicHalfTone();
            this.volume = defaults.getVolume();
            this.pitch = defaults.getPitch();
            this.tempo = defaults.getTempo();
            this.muted = defaults.isMuted();
            this.looping = defaults.isLooping();
        } else {
            // Fields not set here keep Java defaults: null paths, zero shift and half-tone, not
            // muted and not looping.
            this.paused = true;
            this.tempo = 1.0f;
            this.pitch = 1.0f;
            this.volume = 1.0f;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileShiftMs(int ms) {
        this.fileShiftMs = ms;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setMusicHalfTone(int musicHalfTone) {
        this.musicHalfTone = musicHalfTone;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileShiftMs() {
        return fileShiftMs;
    }

    public float getVolume() {
        return volume;
    }

    public int getMusicHalfTone() {
        return musicHalfTone;
    }

    public float getTempo() {
        return tempo;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLooping() {
        return looping;
    }
}
