package ru.ok.media;

/**
 * Playback control contract. Positions are passed as int while getDuration returns a long.
 */
public interface MediaControl {
    void setSource(String source);

    void setSpeed(float speed);

    void seekTo(int positionMs);

    void setVolume(float vol);

    void setMuted(boolean muted);

    void setTitle(String title);

    void setRate(float rate);

    void play();

    void pause();

    long getDuration();

    float getVolume();

    void setPosition(int pos);
}
