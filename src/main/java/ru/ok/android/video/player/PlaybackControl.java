/*
 * Transport calls and capability checks, which PlaybackControlAdapter maps onto a Player.
 */
package ru.ok.android.video.player;

public interface PlaybackControl {
    void start();

    void seekTo(long position);

    void stop();

    long getDuration();

    long getPosition();

    boolean isPlaying();

    int getBufferedPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();
}
