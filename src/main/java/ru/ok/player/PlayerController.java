/*
 * Wraps an ExoVideoPlayer for HLS playback and relays its callbacks to registered PlayerListeners.
 * Callers set a source and an optional start position, then call play(), which passes both to the
 * player. release() detaches this controller and frees the player. getPlayerControl adapts the
 * player's PlaybackControl to Android's MediaController interface. Listeners are kept in a
 * copy-on-write list, so adding or removing one during a callback does not affect the dispatch
 * loop already running.
 */
package ru.ok.player;

import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.ok.android.video.model.source.VideoSource;
import ru.ok.android.video.model.source.hls.HlsVideoSource;
import ru.ok.android.video.player.PlaybackControl;
import ru.ok.android.video.player.Player;
import ru.ok.android.player.util.ExoVideoPlayer;
import ru.ok.android.player.surface.SurfaceNotifier;

public class PlayerController implements Player.Listener {

    private final ExoVideoPlayer player;
    /**
     * Stays null until setSource is called; play() passes whatever value is here.
     */
    private VideoSource mediaSource;
    /**
     * Read only by play(), so a change takes effect only on the next play() call.
     */
    private long startPosition = 0;
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();


    private PlayerController(Context context) {
        player = new ExoVideoPlayer(context);
        player.addListener(this);
    }

    public static PlayerController create(Context context) {
        return new PlayerController(context);
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each call replaces the source, which is always built as HLS. Nothing reaches the player
     * until play().
     */
    public void setSource(String source) {
        Uri uri = Uri.parse(source);
        mediaSource = new HlsVideoSource(uri, false);
    }

    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    public void setSubtitleOutput(SurfaceNotifier surface) {
        player.setSubtitleOutput(surface);
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        // PlaybackControl is fetched once, so the returned adapter keeps using that same instance.
        final PlaybackControl playbackControl = player.getPlaybackControl();

        return new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                playbackControl.start();
            }

            @Override
            public void pause() {
                // Pausing is mapped to stop on PlaybackControl.
                playbackControl.stop();
            }

            @Override
            public int getDuration() {
                // The long is cast to int, keeping only its low 32 bits; the same applies to
                // getCurrentPosition.
                return (int) playbackControl.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return (int) playbackControl.getPosition();
            }

            @Override
            public void seekTo(int pos) {
                playbackControl.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                return playbackControl.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return playbackControl.getBufferedPercentage();
            }

            @Override
            public boolean canPause() {
                return playbackControl.canPause();
            }

            @Override
            public boolean canSeekBackward() {
                return playbackControl.canSeekBackward();
            }

            @Override
            public boolean canSeekForward() {
                return playbackControl.canSeekForward();
            }

            @Override
            public int getAudioSessionId() {
                // No audio session id is exposed; every call returns 0.
                return 0;
            }
        };
    }

    public void play() {
        // Uses the source and start position last set. For example, setStartPosition(5000) after
        // play() has no effect until play() is called again.
        player.setSource(mediaSource, startPosition);
    }

    public void release() {
        // Detaches this controller from the player before releasing the player.
        player.removeListener(this);
        player.release();
    }

    @Override
    public void onIdle(Player player) {

    }

    @Override
    public void onPlayerAttached(Player player) {
        for (PlayerListener listener: listeners) {
            listener.onPlaybackReady();
        }
    }

    @Override
    public void onEnded(Player player) {
        for (PlayerListener listener: listeners) {
            listener.onPlaybackEnded();
        }
    }

    @Override
    public void onBuffering(Player player) {
        for (PlayerListener listener: listeners) {
            listener.onBuffering();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerListener listener: listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onError(Exception e) {
        for (PlayerListener listener: listeners) {
            listener.onError(e);
        }
    }

    public void setMuted(boolean muted) {
        // Muting sets the volume to 0, and unmuting sets it to 1 rather than restoring an earlier
        // level.
        if (player != null)
            player.setVolume(muted ? 0 : 1);
    }

    /**
     * Receives the events this controller forwards; idle events are not among them.
     */
    public interface PlayerListener {
        void onPlaybackReady();
        void onPlaybackEnded();
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onBuffering();
        void onError(Exception e);
    }
}
