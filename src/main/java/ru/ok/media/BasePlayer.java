/*
 * Wraps one ExoPlayer at a time around a list of live-stream urls. start copies the urls and calls
 * open, which builds a player for the url at urlIndex. A player error releases that player and,
 * while running is true, posts retryTask, which advances the index and opens again. The ended
 * state clears running, so no retry follows it. The player and both Runnables use the main looper,
 * so callbacks and tasks touch the fields on that thread.
 */
package ru.ok.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

import ru.ok.audio.util.AudioConfig;
import ru.ok.media.logging.PlayerListener;
import ru.ok.video.sharing.VideoUrl;

/**
 * Live stream player: plays the first of the given urls that works, on ExoPlayer, into a
 * TextureView. Errors retry the next url after a second (onError, then onRetry); the stream
 * ending calls onUnpublished. Callbacks, the position listener (every 500 ms while playing) and
 * the public methods run on the main thread. Subclasses override the on* hooks they need and
 * call super.
 */
public class BasePlayer {

    /** Position listener: receives the playback position (ms) while the stream plays. */
    public interface PositionListener {
        void onPosition(long position);
    }

    /**
     * onError receives one of these: DECODER for ExoPlayer's 4xxx codes, SOURCE for 2xxx codes and
     * for an empty url list, OTHER for everything else.
     */
    public static final int ERROR_SOURCE = 1;
    public static final int ERROR_DECODER = 2;
    public static final int ERROR_OTHER = 3;

    private static final long RETRY_DELAY_MS = 1000;
    private static final long POSITION_PERIOD_MS = 500;

    protected final Context context;
    protected final AudioConfig audioConfig;
    protected final String decoderConfig;
    protected final PlayerListener log;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VideoUrl> urls = new ArrayList<>();
    private ExoPlayer exo;
    private TextureView videoView;
    private PositionListener positionListener;
    private boolean opusDecoderEnabled;
    private boolean voice;
    private boolean muted;
    private boolean buffering;
    /**
     * Index of the url being played; retries move it forward and wrap back to 0.
     */
    private int urlIndex;
    private int bufferMs;
    /**
     * True from start until stop, release or the stream's end. It gates retries and is what
     * isPlaying reports.
     */
    private boolean running;

    public BasePlayer(Context context, AudioConfig audioConfig, String decoderConfig, PlayerListener log) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioConfig = audioConfig;
        this.decoderConfig = decoderConfig;
        this.log = log;
    }

    public void setOpusDecoderEnabled(boolean enabled) {
        opusDecoderEnabled = enabled;
    }

    /** Voice mode: the stream is played as a call (voice-communication audio). */
    public void setVoice(boolean voice) {
        this.voice = voice;
        if (exo != null) {
            // Applied at once to a live player, and open applies the current value again, so
            // setting it before start also takes effect.
            exo.setAudioAttributes(audioAttributes(), false);
        }
    }

    public void setVideoView(TextureView view) {
        videoView = view;
        if (exo != null) {
            exo.setVideoTextureView(view);
        }
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (exo != null) {
            exo.setVolume(muted ? 0f : 1f);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Starts playing the urls in order, keeping bufferMs of media before playback starts.
     */
    public void start(List<VideoUrl> urls, int bufferMs) {
        // Releasing first drops any previous player, pending retry and old urls, so the new list
        // is not appended to an earlier one.
        release();
        this.urls.addAll(urls);
        // Floors the buffer at 50 ms, e.g. 20 becomes 50.
        this.bufferMs = Math.max(bufferMs, 50);
        urlIndex = 0;
        running = true;
        // With no urls there is nothing to open. onError reports ERROR_SOURCE while running is
        // still true, and then the player stops.
        if (this.urls.isEmpty()) {
            onError(ERROR_SOURCE);
            running = false;
            return;
        }
        open();
    }

    private void open() {
        // For bufferMs 1000 this gives a minimum buffer of 2500 ms, a maximum of 5000 ms, and
        // playback starting once 1000 ms are loaded, also after a rebuffer. The 2500 floor keeps
        // the minimum at or above the start thresholds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(Math.max(bufferMs, 2500), Math.max(bufferMs, 2500) * 2, bufferMs, bufferMs)
                .build();
        exo = new ExoPlayer.Builder(context)
                .setLooper(Looper.getMainLooper())
                .setLoadControl(loadControl)
                .build();
        exo.setAudioAttributes(audioAttributes(), false);
        exo.setVolume(muted ? 0f : 1f);
        if (videoView != null) {
            exo.setVideoTextureView(videoView);
        }
        exo.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    setBuffering(true);
                } else if (state == Player.STATE_READY) {
                    setBuffering(false);
                } else if (state == Player.STATE_ENDED) {
                    // Clearing running makes isPlaying false and makes any already posted
                    // retryTask return without reopening.
                    running = false;
                    stopPlayback();
                    onUnpublished();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (log != null) {
                    log.log("player error " + error.getErrorCodeName());
                }
                // For example, code 4001 maps to ERROR_DECODER, 2002 to ERROR_SOURCE and 1000 to
                // ERROR_OTHER.
                onError(error.errorCode >= 4000 && error.errorCode < 5000 ? ERROR_DECODER
                        : error.errorCode >= 2000 && error.errorCode < 3000 ? ERROR_SOURCE : ERROR_OTHER);
                // onError runs first, so a subclass that calls stop in it clears running and no
                // retry is posted.
                retry();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                BasePlayer.this.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees);
            }
        });
        // urls is never empty here: start returns early on an empty list, and retryTask keeps the
        // index within the list by the modulo.
        exo.setMediaItem(MediaItem.fromUri(Uri.parse(urls.get(urlIndex).getUrl())));
        exo.prepare();
        exo.play();
        handler.removeCallbacks(positionTask);
        handler.postDelayed(positionTask, POSITION_PERIOD_MS);
    }

    private AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(voice ? C.USAGE_VOICE_COMMUNICATION : C.USAGE_MEDIA)
                .setContentType(voice ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
    }

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (exo == null) {
                return;
            }
            PositionListener l = positionListener;
            // Ticks while paused or buffering skip the listener but still reschedule. The chain
            // ends once stopPlayback removes it or exo is null.
            if (l != null && exo.isPlaying()) {
                l.onPosition(exo.getCurrentPosition());
            }
            handler.postDelayed(this, POSITION_PERIOD_MS);
        }
    };

    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Wraps around: with 3 urls, index 2 becomes 0. The urls are tried in a cycle as long
            // as errors keep coming and running stays true.
            urlIndex = (urlIndex + 1) % urls.size();
            onRetry();
            open();
        }
    };

    private void retry() {
        // The failed player is released right away; the next one is built only when retryTask runs
        // a second later.
        stopPlayback();
        if (running) {
            handler.postDelayed(retryTask, RETRY_DELAY_MS);
        }
    }

    private void setBuffering(boolean b) {
        // onBuffering fires only on a change, so repeated buffering states report once.
        if (buffering != b) {
            buffering = b;
            onBuffering(b);
        }
    }

    private void stopPlayback() {
        handler.removeCallbacks(positionTask);
        if (exo != null) {
            exo.release();
            exo = null;
        }
    }

    public boolean isPlaying() {
        return running;
    }

    /** Position of the stream in ms, 0 when nothing plays. */
    public long getPosition() {
        return exo != null ? exo.getCurrentPosition() : 0;
    }

    /**
     * Id of the video being played: the number the current url ends with (".../4001.m3u8",
     * "rtmp://host/live/4001"), 0 when there is none.
     */
    public long getVideoId() {
        if (urls.isEmpty()) {
            return 0;
        }
        String segment = Uri.parse(urls.get(urlIndex).getUrl()).getLastPathSegment();
        if (segment == null) {
            return 0;
        }
        // Everything before the first dot is parsed, so "4001_hd.m3u8" gives "4001_hd", which is
        // not a number and yields 0.
        int end = segment.indexOf('.');
        String digits = end >= 0 ? segment.substring(0, end) : segment;
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void stop() {
        running = false;
        // Removing retryTask stops a pending retry from reopening the player after stop.
        handler.removeCallbacks(retryTask);
        stopPlayback();
        setBuffering(false);
    }

    public void release() {
        stop();
        urls.clear();
    }

    /** Playback failed (ERROR_*); a retry follows while the player runs. */
    protected void onError(int error) {
    }

    /** The next url is being tried after an error. */
    protected void onRetry() {
    }

    protected void onBuffering(boolean buffering) {
    }

    /** The stream ended on the server. */
    protected void onUnpublished() {
    }

    protected void onVideoSizeChanged(int width, int height, double rotation) {
    }
}
