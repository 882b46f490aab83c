/*
 * Abstract base for players: holds a listener, a buffer length and a stop flag shared with
 * subclasses, which supply playback control and state queries.
 */
package ru.ok.player2;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePlayer {
    public interface Observer{
        void onPlaybackChanged(boolean playing);
        void onFinished();
    }

    protected int bufferLength;
    protected Observer listener;
    /**
     * Private and atomic; markStopped only sets it to true, and nothing in this class resets it.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public void setListener(Observer listener) {
        this.listener = listener;
    }

    public void setBufferLength(int newBufferLength) {
        bufferLength = newBufferLength;
    }

    /**
     * Base implementations report level 1; subclasses can override it.
     */
    public int getApiLevel() {
        return 1;
    }

    public void markStopped() {
        this.stopped.set(true);
    }

    public abstract void start();
    public abstract void seekTo(long timeMs);
    public abstract void stop();

    public abstract boolean isPaused();
    public abstract boolean isPrepared();
    public abstract boolean isSeeking();
    public abstract boolean isLive();

    public abstract long getDuration();

    public abstract int getBufferPercent();
}
