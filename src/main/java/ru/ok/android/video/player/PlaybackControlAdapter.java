package ru.ok.android.video.player;

/**
 * start and stop map to play and pause, so they toggle playback rather than load
 * or unload a source.
 */
public class PlaybackControlAdapter implements PlaybackControl {
    private final Player player;

    public PlaybackControlAdapter(Player player) {
        this.player = player;
    }

    public void start() {
        player.play();
    }

    public void stop() {
        player.pause();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    /**
     * Pause and both seek directions are always reported as allowed, whatever the source.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }
}
