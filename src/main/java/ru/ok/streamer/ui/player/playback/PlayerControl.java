package ru.ok.streamer.ui.player.playback;

import android.widget.MediaController;

import ru.ok.media.BasePlayer;

/**
 * MediaPlayerControl view of a live stream player: it reports the position and playing state. A
 * live stream has no duration and can be neither paused nor seeked, so start, pause and seekTo
 * change nothing.
 */
public final class PlayerControl implements MediaController.MediaPlayerControl {
    private final BasePlayer player;

    public PlayerControl(BasePlayer player) {
        this.player = player;
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getPosition();
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
