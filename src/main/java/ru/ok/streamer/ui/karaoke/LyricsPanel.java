/*
 * A karaoke panel view that makes sure a track's lyrics JSON and MP3 are in a local tracks
 * directory, downloading whichever is missing (lyrics first, then audio). It then gives the MP3
 * path to the player from the PlaybackListener and shows the parsed lyrics. A 3-2-1 countdown on a
 * TextSwitcher then starts playback and re-enables the controls. Meanwhile a Handler task polls
 * the player every 100 ms to advance the lyrics, report progress and detect the end of the track.
 * The shared playing flag is set by play and pause, cleared by prepareTrack, stopProgressUpdates
 * and the end-of-track path, and read when button icons are chosen. The listener must be set
 * before loadTrack, the repeat or stop buttons, or mic changes, because those paths call it
 * without a null check.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.media.MediaControl;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.karaoke.lyrics.LyricsLayout;
import ru.ok.streamer.ui.karaoke.lyrics.LyricsParser;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;
import ru.ok.streamer.ui.karaoke.views.MicView;

public class LyricsPanel extends FrameLayout {

    LyricsLayout lyricsLayout;

    TextView loadingPercents;
    View loadingLayout;
    View playerControls;
    View errorLayout;
    ImageView playPauseButton;
    ImageView repeatButton;
    ImageView changeTrackButton;
    ImageView filtersButton;
    TextSwitcher countdownSwitcher;
    TextSwitcher lyricsCountdownSwitcher;
    ImageView stopButton;
    MicView micView;

    /**
     * The polling runnable built by startProgressUpdates; it is kept in a field so
     * stopProgressUpdates and prepareTrack can remove it from handler.
     */
    Runnable progressTask;

    /**
     * Tracks whether this panel last asked the player to play; the play/pause icon picked by
     * setControlsEnabled and setControlsDisabled depends on it.
     */
    private boolean playing = false;
    /**
     * Set while the lyrics countdown and its fade-out run, so repeated callbacks from the lyrics
     * layout are ignored until the fade-out animation ends.
     */
    private boolean hidingLyrics = false;
    /**
     * Remaining ticks of the lyrics overlay countdown; it is reset to 3 when it reaches zero.
     */
    private int lyricsCountdown = 3;
    /**
     * Remaining ticks of the playback countdown; it is reset to 3 when it reaches zero and by
     * cancelCountdown.
     */
    private int countdown = 3;
    /**
     * Handler of the most recent startCountdown, kept so cancelCountdown can drop its pending
     * ticks.
     */
    private Handler countdownHandler;

    private PlaybackListener listener;

    /**
     * Created lazily by startProgressUpdates and then reused; while it is null,
     * stopProgressUpdates does nothing, not even clearing playing.
     */
    Handler handler;
    /**
     * The last downloader created by loadTrack; downloadAudio reuses it for the MP3 after the
     * lyrics finish, and stop and release cancel it.
     */
    FileDownloader downloader;

    /**
     * Set by loadTrack and read by retry, repeat, stop, the progress task and both stats events,
     * so those paths need a track to have been loaded.
     */
    private KaraokeTrack currentTrack;

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public LyricsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the panel's children into this view; they are looked up later in
        // onFinishInflate.
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.karaoke_panel_lyrics, this);
    }

    /**
     * Runs after this view is inflated from XML, by which point the constructor has already added
     * the children, so the lookups in findViews can find them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViews();
        bindClickListeners();
    }

    public void pause() {
        // Pause is ignored when there is no listener, when the play/pause button has been made
        // unclickable (by setControlsDisabled or at track end), or when not playing.
        if (listener == null || !playPauseButton.isClickable() || !playing) return;
        playPauseButton.setImageResource(R.drawable.ic_play_pause);
        if(listener!=null && listener.getPlayer()!=null) {
            listener.getPlayer().pause();
            listener.pause();

        }
        // The guard guarantees playing was true, so this always sets it to false, even when the
        // player was null.
        playing = !playing;
    }

    public void play() {
        // Unlike pause, there is no clickable check here, so the countdown can start playback
        // while the controls are still disabled.
        if (listener == null || playing) return;
        playing = true;
        playPauseButton.setImageResource(R.drawable.ic_pause);
        if(listener!=null && listener.getPlayer()!=null) {
            listener.getPlayer().play();
            listener.play();
        }
    }

    public void togglePlayback() {
        if(listener!=null) {
            // Logging reads getPosition() from the player, so this needs a non-null player.
            Log.e("PLAYER","isPlaying: "+ playing  + " " + listener.getPlayer().getPosition() );
            if (playing) {
                pause();
            } else {
                play();
            }
        }
    }

    private void onPlayPauseClick(View v) {
        togglePlayback();
    }

    private void bindClickListeners() {
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        filtersButton.setOnClickListener(this::onFiltersClick);
        changeTrackButton.setOnClickListener(this::onSongListClick);
        repeatButton.setOnClickListener(this::onRepeatClick);
        stopButton.setOnClickListener(this::onStopClick);
    }

    private void onFiltersClick(View v) {
        OneLog.logUiClick("karaoke.filters");
        if (listener != null) {
            listener.showFilters();
        }
    }

    private void onSongListClick(View v) {
        if (listener != null) {
            listener.showSongList();
        }
    }

    private void onRepeatClick(View v) {
        // Re-preparing resets the player source and lyrics and restarts polling, then the
        // countdown starts playback again from the beginning.
        prepareTrack(currentTrack);
        listener.loadTrack(currentTrack);

        startCountdown();

    }

    private void onStopClick(View v) {
        // Polling and the countdown stop and any download is cancelled. The source is cleared, and
        // the host is then asked to prepare the track; the buttons' enabled state is left as it
        // is.
        stopProgressUpdates();
        cancelCountdown();
        if (downloader != null) downloader.cancel();
        listener.getPlayer().pause();
        listener.getPlayer().setSource("");
        listener.prepareTrack(currentTrack);
    }

    private void setControlsDisabled() {
        // The play/pause icon keeps showing the current playing state, only in its disabled form.
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause_dis : R.drawable.ic_play_pause_dis);
        filtersButton.setImageResource(R.drawable.ic_effects_dis);
        changeTrackButton.setImageResource(R.drawable.ic_song_list_dis);
        repeatButton.setImageResource(R.drawable.ic_rewind_dis);
        playPauseButton.setClickable(false);
        filtersButton.setClickable(false);
        changeTrackButton.setClickable(false);
        repeatButton.setClickable(false);
    }

    private void setControlsEnabled() {
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play_pause);
        filtersButton.setImageResource(R.drawable.ic_effects);
        changeTrackButton.setImageResource(R.drawable.ic_song_list);
        repeatButton.setImageResource(R.drawable.ic_rewind);
        stopButton.setImageResource(R.drawable.ic_stop);
        playPauseButton.setClickable(true);
        filtersButton.setClickable(true);
        changeTrackButton.setClickable(true);
        repeatButton.setClickable(true);
        stopButton.setClickable(true);
    }

    private void findViews() {
        lyricsLayout = findViewById(R.id.lyrics);
        // The lyrics layout invokes this callback to show the lyrics countdown overlay.
        lyricsLayout.setCallback(this::startLyricsCountdown);
        loadingPercents = findViewById(R.id.tv_loading_percents);
        playerControls = findViewById(R.id.ll_player_controls);
        playPauseButton = findViewById(R.id.iv_play_pause);
        repeatButton = findViewById(R.id.iv_repeat_track);
        changeTrackButton = findViewById(R.id.iv_change_track);
        filtersButton = findViewById(R.id.iv_filters);
        loadingLayout = findViewById(R.id.layout_loading);
        countdownSwitcher = findViewById(R.id.ts_countdown);
        lyricsCountdownSwitcher = findViewById(R.id.ts_lyrics_countdown);
        stopButton = findViewById(R.id.iv_stop);
        errorLayout = findViewById(R.id.layout_error);
        micView = findViewById(R.id.view_mic);

        setupCountdownAnimations();
        setupLyricsCountdownAnimations();

        // Tapping the error layout retries the whole load, including any downloads, for the
        // current track.
        errorLayout.setOnClickListener(this::onRetryClick);
        micView.setListener(this::onMicVolumeChange);
    }

    private void onRetryClick(View view) {
        loadTrack(currentTrack);
    }

    /**
     * The mic view's value is scaled by 3 into a voice gain; for example, 0.5 gives a gain of
     * 1.5.
     */
    private void onMicVolumeChange(float volume) {
        if( listener.getPlayer()!=null ){
            listener.getPlayer().setVoiceGain(volume*3);
        }
    }

    private void stopProgressUpdates() {
        if (handler != null) {
            handler.removeCallbacks(progressTask);
            // Clearing all callbacks and messages also drops anything else posted to this handler;
            // playing is reset only when a handler already exists.
            handler.removeCallbacksAndMessages(null);
            playing = false;
        }
    }

    public void loadTrack(KaraokeTrack track) {
        // Any previous track's polling is stopped and its source detached before switching.
        stopProgressUpdates();
        listener.getPlayer().pause();
        listener.getPlayer().setSource("");
        currentTrack = track;
        // Both files are named by track id in the tracks directory; an id of 42 gives ".../42.mp3"
        // and ".../42.json".
        String audioFilePath = HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".mp3";
        String lyricsFilePath = HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".json";
        // When both files are already cached, the track is prepared and the countdown starts with
        // no download.
        if (HeadsetUtils.fileExists(audioFilePath) && HeadsetUtils.fileExists(lyricsFilePath)) {
            loadingPercents.setText("0%");
            prepareTrack(track);
            listener.loadTrack(track);
            startCountdown();
            return;
        }

        // Otherwise the lyrics are downloaded first; only when they finish does downloadAudio run,
        // and it may still find the MP3 cached.
        showLoading();
        downloader = new FileDownloader();
        // Progress and cancellation of the lyrics download are ignored; a failure shows the error
        // layout.
        downloader.startDownload(track.getLyricsUrl(), track.getId() +  ".json", HeadsetUtils.getTracksDir(getContext()), new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinished() {
                downloadAudio(track);
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onFailed() {
                showError();
            }
        });
    }

    private void prepareTrack(KaraokeTrack track) {
        // With no player yet, nothing is prepared and the lyrics are not shown.
        if(listener.getPlayer()==null) return;
        // The handler exists only once polling has run before, so the pause and the reset of the
        // source apply only to an earlier track.
        if(handler!=null) {
            handler.removeCallbacks(progressTask);
            handler.removeCallbacksAndMessages(null);
            listener.getPlayer().pause();
            listener.getPlayer().setSource("");
        }
        playing = false;
        // Lyrics are parsed from the cached JSON, shifted by the listener's offset.
        lyricsLayout.setLyrics(LyricsParser.parse(HeadsetUtils.readFile(HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".json"), listener.getOffset()));
        listener.getPlayer().setSource(HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".mp3");
        showLyrics();
        // Polling begins here, before the countdown has started playback.
        startProgressUpdates();
    }

    private void downloadAudio(KaraokeTrack track) {
        // The MP3 check is repeated because only the lyrics may have been missing.
        String audioFilePath = HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".mp3";
        if (HeadsetUtils.fileExists(audioFilePath)) {
            loadingPercents.setText("0%");
            prepareTrack(track);
            listener.loadTrack(track);
            startCountdown();
            return;
        }

        downloader.startDownload(track.getAudioUrl(), track.getId() +  ".mp3", HeadsetUtils.getTracksDir(getContext()), new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                loadingPercents.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onFinished() {
                loadingPercents.setText("0%");
                prepareTrack(track);

                listener.loadTrack(track);

                startCountdown();
            }

            @Override
            public void onCancelled() {
                // The partial MP3 is deleted so the next fileExists check does not take it for a
                // cached file; the lyrics JSON is kept.
                HeadsetUtils.deleteFile(HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".mp3");
                listener.onPlaybackStopped(track);
            }

            @Override
            public void onFailed() {
                showError();
                HeadsetUtils.deleteFile(HeadsetUtils.getTracksDir(getContext()) + "/" + track.getId() + ".mp3");
                listener.onPlaybackStopped(track);
            }

        });
    }

    /**
     * INVISIBLE rather than GONE keeps each layout's space, so switching states does not resize
     * the panel.
     */
    private void showError() {
        setControlsDisabled();
        errorLayout.setVisibility(VISIBLE);
        loadingLayout.setVisibility(INVISIBLE);
        lyricsLayout.setVisibility(INVISIBLE);
    }

    private void showLoading() {
        setControlsDisabled();
        loadingLayout.setVisibility(VISIBLE);
        lyricsLayout.setVisibility(INVISIBLE);
        errorLayout.setVisibility(INVISIBLE);
    }

    private void showLyrics() {
        loadingLayout.setVisibility(INVISIBLE);
        lyricsLayout.setVisibility(VISIBLE);
        errorLayout.setVisibility(INVISIBLE);
    }

    public void adjustForOrientation(Configuration configuration) {
        // Portrait uses heights of 195, 180 and 140 dp for the panel, lyrics area and mic view;
        // landscape uses 135, 120 and 110 dp.
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setHeight((int) UiUtils.dpToPx(getContext(), 195));
            setDataLayoutHeight((int) UiUtils.dpToPx(getContext(), 180));
            micView.setHeight((int) UiUtils.dpToPx(getContext(), 140));
        } else {
            setHeight((int) UiUtils.dpToPx(getContext(), 135));
            setDataLayoutHeight((int) UiUtils.dpToPx(getContext(), 120));
            micView.setHeight((int) UiUtils.dpToPx(getContext(), 110));
        }
    }

    private void setHeight(int height) {
        // Requires layout params, which exist once the panel has been added to a parent.
        getLayoutParams().height = height;
        requestLayout();
    }

    private void setDataLayoutHeight(int height) {
        findViewById(R.id.rl_lyrics).getLayoutParams().height = height;
        findViewById(R.id.rl_lyrics).requestLayout();
    }

    private void startProgressUpdates() {
        // Reusing the handler and clearing it means only one polling chain runs at a time.
        if (handler == null) handler = new Handler();
        else {
            handler.removeCallbacksAndMessages(null);
        }

        progressTask = new Runnable() {
            @Override
            public void run() {
                // Clearing before reposting keeps a single pending instance of this task.
                handler.removeCallbacks(this);
                handler.removeCallbacksAndMessages(null);
                MediaControl player = listener.getPlayer();

                // The value read from player.getPosition() is treated as the current playback
                // position. It is compared with the track length and passed to updateProgress.
                long position = 0;

                if( player!=null ) {
                    // With a 180000 ms track, a position of 179850 leaves 150 ms, so this tick
                    // ends playback.
                    position = player.getPosition();
                    micView.setLevel(player.getVolume());
                }

                // the track counts as finished once less than 200 ms remain
                if (player == null || currentTrack.getDuration() - position <= 200L) {
                    // On finish the playing flag is cleared and the listener is asked to
                    // onPlaybackStopped. Watch stats are sent only when a player exists. Play/pause
                    // stays disabled until setControlsEnabled runs again.
                    playing = false;
                    listener.onPlaybackStopped(currentTrack);
                    if( player!=null ){
                        sendWatchStats(player);
                    }

                    playPauseButton.setClickable(false);
                    playPauseButton.setImageResource(R.drawable.ic_play_pause_dis);
                    return;
                }

                // The next tick is scheduled before the UI update, so polling continues even when
                // the position is unavailable.
                handler.postDelayed(this, 100L);

                // A position of -1 is skipped without updating the lyrics or reporting progress.
                if (position == -1) return;

                lyricsLayout.updateProgress(position);
                listener.onProgress(position, currentTrack.getDuration());
            }
        };
        // The first tick runs 400 ms after polling starts.
        handler.postDelayed(progressTask, 400);
    }

    private void setupCountdownAnimations() {

        // The factory builds the text views that the switcher alternates between.
        countdownSwitcher.setFactory(this::createCountdownTextView);

        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_countdown);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_countdown);

        countdownSwitcher.setInAnimation(fadeIn);
        countdownSwitcher.setInAnimation(fadeIn);
        countdownSwitcher.setOutAnimation(fadeOut);
    }

    private View createCountdownTextView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(18.f);
        tv.setTextColor(Color.WHITE);

        return tv;
    }

    /**
     * The runnable runs four times, one second apart: it shows "3", "2" and "1", decrementing each
     * time, and on the fourth run, about 3 s after the start, resets to 3, logs a play event,
     * starts playback, enables the controls and hides the switcher.
     */
    public void startCountdown() {
        cancelCountdown();
        // A new handler is made for each countdown and stored, so cancelCountdown can drop its
        // ticks.
        Handler handler = new Handler();
        countdownHandler = handler;

        handler.post(new Runnable() {
            @Override
            public void run() {

                countdownSwitcher.setVisibility(VISIBLE);
                if (countdown == 0) {
                    handler.removeCallbacks(this);

                    countdown = 3;
                    sendPlayStats();
                    play();

                    // play returns early if already playing, so the pause icon is set here
                    // regardless.
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    setControlsEnabled();
                    countdownSwitcher.setCurrentText("");
                    countdownSwitcher.setVisibility(INVISIBLE);
                } else {
                    countdownSwitcher.setText(String.valueOf(countdown));
                    countdown--;
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void cancelCountdown() {
        if (countdownHandler != null) countdownHandler.removeCallbacksAndMessages(null);
        // The counter is reset so the next countdown always begins at 3.
        countdown = 3;
        countdownSwitcher.setCurrentText("");
        countdownSwitcher.setVisibility(INVISIBLE);
    }

    private void setupLyricsCountdownAnimations() {

        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_countdown);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_countdown);

        lyricsCountdownSwitcher.setFactory(this::createLyricsTextView);
        lyricsCountdownSwitcher.setInAnimation(fadeIn);
        lyricsCountdownSwitcher.setOutAnimation(fadeOut);
    }

    private View createLyricsTextView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16.f);
        tv.setTextColor(Color.WHITE);

        return tv;
    }

    /**
     * The same 3-2-1 pattern runs on the second switcher; one second after reaching zero,
     * fade_out_right plays on it, and when that animation ends, hidingLyrics is cleared and the
     * switcher is hidden again.
     */
    public void startLyricsCountdown() {

        if (hidingLyrics) return;
        // The overlay is skipped while loading or error layouts replace the lyrics.
        if (lyricsLayout.getVisibility() != VISIBLE) return;
        hidingLyrics = true;
        lyricsCountdownSwitcher.setVisibility(VISIBLE);

        Animation fadeOutRight = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out_right);
        fadeOutRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidingLyrics = false;
                lyricsCountdownSwitcher.setVisibility(INVISIBLE);
                lyricsCountdownSwitcher.setCurrentText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // This handler is not stored in a field, so neither cancelCountdown nor
        // stopProgressUpdates removes its ticks.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (lyricsCountdown == 0) {
                    handler.removeCallbacks(this);

                    lyricsCountdown = 3;
                    new Handler().postDelayed(() -> animateOut(fadeOutRight), 1000);
                } else {
                    lyricsCountdownSwitcher.setText(String.valueOf(lyricsCountdown));
                    lyricsCountdown--;
                    handler.postDelayed(this, 1000);
                }
            }

            private void animateOut(Animation animOut) {
                lyricsCountdownSwitcher.startAnimation(animOut);
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        if(playing) {
            // Watch stats are sent before pause, which clears playing; this path needs a non-null
            // player because sendWatchStats reads its position.
            sendWatchStats(listener.getPlayer());
        }
        if (downloader != null) downloader.cancel();
        cancelCountdown();
        pause();
        stopProgressUpdates();
    }

    private void sendWatchStats(MediaControl player) {
        final long totalMs = player.getPosition();
        // Integer division truncates, so 95999 ms is reported as 95 seconds.
        final long totalSec = totalMs / 1000;
        ru.ok.android.onelog.OneLog.log(
                OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "watch_time")
                        .setCustom("ct", "mp3")
                        .setCustom("param", Long.valueOf(totalSec))
                        .setCustom("place", "streaming")
                        .setCustom("vid", Long.valueOf(currentTrack.getId()))
                        .build()
        );
    }

    private void sendPlayStats() {
        ru.ok.android.onelog.OneLog.log(
                OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "play")
                        .setCustom("ct", "mp3")
                        .setCustom("place", "streaming")
                        .setCustom("vid", Long.valueOf(currentTrack.getId()))
                        .build()
        );
    }

    /**
     * Callbacks the panel uses to reach the host and its player; getPlayer may return null, and
     * getOffset shifts the parsed lyrics timing.
     */
    interface PlaybackListener {
        void loadTrack(KaraokeTrack track);
        void onPlaybackStopped(KaraokeTrack track);
        void prepareTrack(KaraokeTrack track);
        void onProgress(long progress, long total);
        void showFilters();
        void play();
        void pause();
        void showSongList();
        int getOffset();
        MediaControl getPlayer();
    }

}
