/*
 * Base for players that holds the listener set, the current source, the repeat mode and a time
 * scheduler. The notify helpers fan each event out to every listener. Subclasses call super first
 * in play and pause, so the scheduler starts and stops with playback, and they put the
 * engine-specific work in the source hooks. On each scheduler tick, the current position is polled
 * through getPlaybackControl and pushed to listeners only if it has moved.
 */
package ru.ok.android.video.player;

import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.google.android.exoplayer2.video.VideoSize;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import media.player.util.SchedulerProvider;
import ru.ok.android.video.model.VideoQuality;
import ru.ok.android.video.model.source.VideoSource;
import ru.ok.android.player.timing.BaseTimeScheduler;
import ru.ok.android.player.timing.TimeListener;
import ru.ok.android.player.timing.TimeVideoScheduler;

public abstract class BaseVideoPlayer implements TimeListener, ExtendedPlayer {
    /**
     * Copy-on-write sets let a listener add or remove listeners while a notify loop is running.
     * Adding the same listener twice keeps one copy.
     */
    protected final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    protected final Set<Object> extraObservers = new CopyOnWriteArraySet<>();
    private final BaseTimeScheduler timeScheduler;
    protected VideoSource source;
    /**
     * Holds the last position sent by onTimeUpdate. Starting at -1 lets the first tick report even
     * when the position is 0.
     */
    private long lastBufferedPosition = -1;
    /**
     * Starts as OFF. ExoVideoPlayer reads it when playback ends.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The scheduler is created and subscribed here but does not start until play.
     */
    public BaseVideoPlayer() {
        timeScheduler = new TimeVideoScheduler(SchedulerProvider.Companion.get());
        timeScheduler.addListener(this);
    }

    @Override
    public void play() {
        timeScheduler.start();
    }

    @Override
    public void pause() {
        timeScheduler.stop();
    }

    @Override
    public void onTimeUpdate(long time) {
        long position = getPlaybackControl().getPosition();
        if (position != lastBufferedPosition) {
            lastBufferedPosition = position;
            for (Player.Listener listener : listeners) {
                listener.onBufferedPosition(this, lastBufferedPosition, time);
            }
        }
    }

    /**
     * An equal source skips rebuilding and takes the not-changed path. The finally block runs
     * play even when a hook throws, so it runs either way.
     */
    public void setSource(@NonNull VideoSource source, long resumePosition) {
        try {
            // The first call compares against null, so it takes the changed path. source is
            // assigned before the hook runs, so the hook and the notify helpers see the new value.
            // A subclass can clear source to force an equal source to be rebuilt, as
            // ExoVideoPlayer does on a player error.
            if (!source.equals(this.source)) {
                this.source = source;
                onSourceChanged(this.source, resumePosition);
            } else {
                onSourceNotChanged();
            }
        } finally {
            play();
        }
    }

    protected void onSourceChanged(@NonNull VideoSource source, long resumePosition) {
        Log.d("BaseVideoPlayer", "onSourceChanged(): " + source + " position: " + resumePosition);
    }

    @CallSuper
    protected void onSourceNotChanged() {
        Log.d("BaseVideoPlayer", "onSourceNotChanged(): " + source);
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Subclasses call this first. ExoVideoPlayer does so before tearing down its engine.
     */
    @CallSuper
    public void release() {
        timeScheduler.removeListener(this);
        timeScheduler.release();
    }

    protected void notifyPaused() {
        for (Player.Listener listener : listeners) {
            listener.onPaused(this);
        }
    }

    protected void notifyResumed() {
        for (Player.Listener listener : listeners) {
            listener.onResumed(this);
        }
    }

    /**
     * Listeners receive this through onFirstFrame. ExoVideoPlayer calls it when its caching data
     * source reports buffering.
     */
    protected void notifyBuffering() {
        for (Player.Listener listener : listeners) {
            listener.onFirstFrame(this);
        }
    }

    protected void notifyReady() {
        for (Player.Listener listener : listeners) {
            listener.onReady(this);
        }
    }

    protected void notifyError(Exception e) {
        for (Player.Listener listener : listeners) {
            listener.onError(e);
        }
    }

    protected void notifyPrepared() {
        for (Player.Listener listener : listeners) {
            listener.onPrepared(this);
        }
    }

    protected void notifySourceSet() {
        for (Player.Listener listener : listeners) {
            listener.onSourceSet(this, source);
        }
    }

    protected void notifySourceCleared() {
        for (Player.Listener listener : listeners) {
            listener.onSourceCleared(this, source);
        }
    }

    protected void notifyPlayerAttached() {
        for (Player.Listener listener : listeners) {
            listener.onPlayerAttached(this);
        }
    }

    protected void notifySeekCompleted() {
        for (Player.Listener listener : listeners) {
            listener.onSeekCompleted(this);
        }
    }

    protected void notifyTrackChanged(VideoQuality videoQuality) {
        for (Player.Listener listener : listeners) {
            listener.onTrackChanged(this, videoQuality);
        }
    }

    protected void notifyVideoSizeChanged(VideoSize videoSize) {
        for (Player.Listener listener : listeners) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }

    protected void notifyProgress(int windowIndex, long position, long bufferedPosition) {
        for (Player.Listener listener : listeners) {
            listener.onProgress(this, windowIndex, position, bufferedPosition);
        }
    }
}
