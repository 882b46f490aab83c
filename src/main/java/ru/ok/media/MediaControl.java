package ru.ok.media;

/**
 * Playback control contract. Positions are passed as int while getPosition returns a long.
 */
public interface MediaControl {
    void setSource(String source);

    void setMicGain(float gain);

    void seekTo(int positionMs);

    void setVolume(float vol);

    void setMuted(boolean muted);

    void setTitle(String title);

    void setVoiceGain(float gain);

    void play();

    void pause();

    long getPosition();

    float getVolume();

    void setMusicHalfTones(int halfTones);
}
