package ru.ok.streamer.rtc;

import android.widget.MediaController;

/**
 * Player controls over a live peer session: play and pause switch the remote audio, the position
 * is the server time of the live stream, and there is no seeking or duration.
 */
public class RtcSessionEvent implements MediaController.MediaPlayerControl {
    private final PeerSession session;
    private boolean paused;

    public RtcSessionEvent(PeerSession session) {
        this.session = session;
    }

    @Override
    public void start() {
        paused = false;
        session.setAudioEnabled(true);
    }

    @Override
    public void pause() {
        paused = true;
        session.setAudioEnabled(false);
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return (int) session.getPosition();
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public boolean isPlaying() {
        return !paused && session.isRunning();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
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
