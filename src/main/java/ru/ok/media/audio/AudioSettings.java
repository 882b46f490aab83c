/*
 * Holds a snapshot of playback options: pause state, volume, pitch, tempo, file and music paths,
 * shift, half-tone, mute and looping. Instances are built either from defaults or as a
 * field-by-field copy of another instance. The copy lets callers such as AudioController change a
 * fresh instance without touching one already passed on.
 */
package ru.ok.media.audio;

public class AudioSettings {
    private boolean paused;
    private float volume;
    private float pitch;
    private float tempo;
    private String musicPath;
    private String filePath;
    private int fileShiftMs;
    private int musicHalfTone;
    private boolean muted;
    /**
     * Has no setter, so it is false unless copied from another instance, and nothing shown ever
     * sets it to true.
     */
    private boolean looping;

    AudioSettings() {
        this(null);
    }

    /**
     * A null argument selects the defaults. Any other value copies all ten fields from it.
     */
    AudioSettings(AudioSettings other) {
        if (other != null) {
            this.filePath = other.getFilePath();
            this.paused = other.isPaused();
            this.musicPath = other.getMusicPath();
            this.fileShiftMs = other.getFileShiftMs();
            this.musicHalfTone = other.getMusicHalfTone();
            this.tempo = other.getTempo();
            this.pitch = other.getPitch();
            this.volume = other.getVolume();
            this.looping = other.isLooping();
            this.muted = other.isMuted();
        } else {
            // Defaults start paused with unit volume, tempo and pitch. Paths stay null, shift and
            // half-tone stay 0, and mute and looping stay false.
            this.paused = true;
            this.volume = 1.0f;
            this.tempo = pitch = 1.0f;
        }
    }

    public float getTempo() {
        return tempo;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setMusicHalfTone(int musicHalfTone) {
        this.musicHalfTone = musicHalfTone;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setFileShiftMs(int fileShiftMs) {
        this.fileShiftMs = fileShiftMs;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getMusicHalfTone() {
        return musicHalfTone;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileShiftMs() {
        return fileShiftMs;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPaused() {
        return paused;
    }
}
