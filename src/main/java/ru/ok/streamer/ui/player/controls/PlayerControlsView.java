/*
 * A media-controller bar for a MediaPlayerControl. It attaches itself to an anchor ViewGroup,
 * shows a play/pause button, a 0..1000 seek bar with a "position / duration" label and,
 * optionally, a likes chart. show() adds the view once and posts MSG_HIDE, which drives a progress
 * loop in ControlsHandler: each tick re-reads the player position and re-posts itself until
 * fadeOut removes the messages. Call setMediaPlayer and setAnchorView before show(), because
 * show() does nothing until both player and anchor are set and the layout is inflated.
 */
package ru.ok.streamer.ui.player.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

import ru.ok.video.broadcast.Broadcast;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.player.ViewAnimations;
import ru.ok.streamer.ui.statistics.widgets.charts.LikesLineChart;
import ru.ok.streamer.utils.TimeFormatter;

public class PlayerControlsView extends LinearLayout {

    public interface ControlsListener {
        void onPlay();
        void onPause();
        void onSeek(int pos);
    }

    private enum PlaybackState {
        Playing,
        Pause,
        Finishing,
        Unknown
    }

    private MediaController.MediaPlayerControl player;
    private ViewGroup anchor;
    private ImageButton centerButton;
    private SeekBar progressBar;
    private TextView durationText;
    private LikesLineChart likesChart;
    private boolean showing;
    private boolean tracking;
    private ControlsListener listener;
    private final Handler handler = new ControlsHandler(this);
    private boolean finishing = false;
    /**
     * Drag handling: a start stops the tick loop, each user change seeks at once, and a stop
     * restarts the loop.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            DebugLog.debug("seek_bar: start seek");
            refreshLikes();
            tracking = true;
            handler.removeMessages(MSG_HIDE);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags seek; progress set by setProgressAndTime also fires this callback,
            // with fromuser false.
            if (player == null) {
                return;
            }
            if (!fromuser) {
                return;
            }
            // Maps 0..1000 bar units to milliseconds in long to avoid int overflow, e.g. duration
            // 200000 ms at progress 250 gives 50000.
            long newPosition = (long) player.getDuration() * progress / 1000L;
            player.seekTo((int) newPosition);
            if (listener != null) {
                listener.onSeek((int) newPosition);
            }
            resetHideTimer();
        }
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            DebugLog.debug("seek_bar: stop seek");
            tracking = false;
            // tracking is already false, so syncProgress returns the player's real position rather
            // than 0.
            long newPosition = syncProgress();
            // Clearing finishing lets getCurrentState report Pause or Playing again after a seek
            // away from the end.
            finishing = false;
            refreshState();
            player.seekTo((int) newPosition);
            // Hides the chart now unless the delayed MSG_UPDATE_LIKES from refreshLikes is still
            // pending and will do it.
            if (!handler.hasMessages(MSG_UPDATE_LIKES)) {
                showLikes();
            }
            // Restarts the tick loop unconditionally, since MSG_HIDE ticks stop while showing is
            // false.
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    };

    /**
     * MSG_HIDE is the self-repeating progress tick; it is only cancelled by removeMessages.
     */
    private static final int MSG_HIDE = 2;
    private static final int MSG_UPDATE_PROGRESS = 3;
    private static final int MSG_UPDATE_LIKES = 4;
    private static final int LIKE_UPDATE_PERIOD = 1000;

    public void setListener(ControlsListener listener) {
        this.listener = listener;
    }

    public PlayerControlsView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
        // Each call inflates media_controller into this view again, so repeated calls add
        // duplicate children.
        inflateView(getContext());
    }

    protected View inflateView(Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.media_controller, this, true);
        initViews();
        return this;
    }

    private void initViews() {
        centerButton = findViewById(R.id.button_center);
        centerButton.setOnClickListener(this::onCenterClicked);
        progressBar = findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            // The bar works in thousandths of the duration; the seek and display arithmetic both
            // rely on this 1000.
            progressBar.setMax(1000);
        }
        durationText = findViewById(R.id.duration);
        // The chart is used only when the PMS flag is on and the API level is at least 18;
        // otherwise likesChart stays null and every likes method does nothing.
        if (PMS.getBoolean("player.show.likes", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            likesChart = findViewById(R.id.chart);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_LIKES, 2000);
        }
    }

    private void onCenterClicked(View v) {
        onPlayPauseClick();
    }

    public void setChartData(Broadcast broadcast) {
        if (likesChart != null) {
            likesChart.setChartData(broadcast);
        }
    }

    void refreshLikes() {
        // Fades the chart in and restarts a 1000 ms timer; the handler then calls showLikes, which
        // fades it out again unless a drag is in progress.
        if (likesChart != null) {
            ViewAnimations.fadeIn(likesChart);
            handler.removeMessages(MSG_UPDATE_LIKES);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_LIKES, LIKE_UPDATE_PERIOD);
        }
    }

    void showLikes() {
        if (likesChart != null) {
            ViewAnimations.fadeOut(likesChart);
        }
    }

    public void resetHideTimer() {
        // Clips shorter than 10 s get 4000, longer ones 5000, e.g. 8000 ms gives 4000.
        int timeout = getDuration() < 10_000 ? 4000 : 5000;
        show(timeout);
    }

    private int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void scheduleProgressUpdate() {
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    private void probeCanPause() {
        if (player == null) {
            return;
        }
        try {
            if (centerButton != null) {
                player.canPause();
            }
        } catch (IncompatibleClassChangeError ex) {
            // ignored
        }
    }

    public void show(int timeout) {
        // The attach block runs once per showing cycle; later calls while showing only post
        // another tick.
        if (player != null && !showing && anchor != null) {
            syncProgress();

            if (centerButton != null) {
                centerButton.requestFocus();
            }

            probeCanPause();

            // Full width, content height, weight 80, pinned to the bottom of the anchor.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 80f);

            lp.gravity = Gravity.BOTTOM;

            anchor.addView(this, lp);
            refreshState();
            setShowing(true);
            // The context must be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) getContext();
            UiUtils.onControlsShown(activity);
        }

        // Posted even when already showing, so several tick chains can run at once.
        handler.sendEmptyMessage(MSG_HIDE);
    }

    void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void fadeOut() {
        if (anchor == null) return;
        // Resetting to opaque first makes the fade always start from full alpha.
        setAlpha(1f);

        animate()
                .alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If the view was already detached, nothing is removed and showing stays
                        // unchanged.
                        if (!ViewCompat.isAttachedToWindow(PlayerControlsView.this)) return;
                        try {
                            anchor.removeView(PlayerControlsView.this);
                            setAlpha(1f);
                            // Stops the tick loop; onDetachedFromWindow also removes these
                            // messages.
                            handler.removeMessages(MSG_HIDE);
                        } catch (IllegalArgumentException ex) {
                            Log.w("MediaController", "already removed");
                        }
                        setShowing(false);
                    }
                });

        Activity activity = (Activity) getContext();
        // Runs at once, not when the animation ends.
        UiUtils.onControlsHidden(activity);
    }

    private int syncProgress() {
        // Returns 0 while the user drags, so ticks do not overwrite the thumb position.
        if (player == null || tracking) {
            return 0;
        }
        int currentPos = player.getCurrentPosition();
        setProgressAndTime(currentPos, player.getDuration());
        return currentPos;
    }

    public void onPlaybackComplete() {
        handler.removeMessages(MSG_HIDE);
        if (player == null) {
            return;
        }
        // Marks the end so that getCurrentState reports Finishing even if the position does not
        // exactly equal the duration.
        finishing = true;
        final int duration = player.getDuration();
        // updateIcon(Finishing) then resets the bar to 0, while the label keeps showing duration /
        // duration.
        setProgressAndTime(duration, duration);
        updateIcon(PlaybackState.Finishing);
    }

    /**
     * Set the view's current progress and update the text display to match.
     */
    private void setProgressAndTime(int position, int duration) {
        if (progressBar != null) {
            // Position is left unchanged when duration is 0 or negative, which also avoids
            // dividing by zero.
            if (duration > 0) { // (int) might overflow when multiplied by 1000
                if (duration == position) {
                    progressBar.setProgress(progressBar.getMax());
                } else {
                    // For example, 30000 ms of 120000 ms gives 250 of 1000.
                    long pos = 1000L * position / duration;
                    progressBar.setProgress((int) pos);
                }
            }

            // Uses player without a null check; every caller checks it first. Buffer percent
            // 0..100 is scaled by 10 to fit the 1000-step bar.
            int percent = player.getBufferPercentage();
            progressBar.setSecondaryProgress(percent * 10);

            // Converts milliseconds to whole seconds before formatting.
            durationText.setText(
                    TimeFormatter.formatTime(position / 1000) +
                            " / " +
                            TimeFormatter.formatTime(duration / 1000)
            );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(5000);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(5000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player, every key is consumed and ignored.
        if (player == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts, so auto-repeat and key-up events do not toggle again.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    togglePlayback();
                    // Keeps the bar up while playing (5000) and shows it with 0 after a pause.
                    show(player.isPlaying() ? 5000 : 0);
                    final ImageButton cb = centerButton;
                    if (cb != null) {
                        cb.requestFocus();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (uniqueDown && !player.isPlaying()) {
                    player.start();
                    refreshState();
                    show(5000);
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (uniqueDown && player.isPlaying()) {
                    player.pause();
                    notifyPaused();
                    refreshState();
                    show(0);
                }
                return true;
            }
            // Volume keys go to the default handling without calling show().
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                // don't show the controls for volume adjustment
                return super.dispatchKeyEvent(event);
            }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU: {
                if (uniqueDown) {
                    fadeOut();
                }
                return true;
            }
        }
        // Any other key shows the bar and then gets the default dispatch.
        show(5000);
        return super.dispatchKeyEvent(event);
    }

    public void onPlayPauseClick() {
        if (player == null) {
            return;
        }
        // At the end, the button replays from 0 instead of toggling.
        if (getCurrentState() == PlaybackState.Finishing) {
            restartPlayback();
            finishing = false;
        } else {
            togglePlayback();
        }
    }

    public void restartPlayback() {
        if (player == null) {
            return;
        }
        // Seeks before start so playback begins at the start, and tells the listener about the
        // seek to 0.
        player.seekTo(0);
        if (listener != null) {
            listener.onSeek(0);
        }
        player.start();
        scheduleProgressUpdate();
        refreshState();
    }

    private PlaybackState getCurrentState() {
        if (centerButton == null || player == null) {
            return PlaybackState.Unknown;
        }

        // Finishing covers both a position equal to the duration and the finishing flag, and
        // applies only while not playing.
        if (player.isPlaying()) {
            return PlaybackState.Playing;
        } else if (player.getCurrentPosition() != player.getDuration() && !finishing) {
            return PlaybackState.Pause;
        } else {
            return PlaybackState.Finishing;
        }
    }

    private void updateIcon(PlaybackState state) {
        switch (state) {
            case Playing:
                centerButton.setImageResource(R.drawable.ic_pause_small);
                break;
            case Pause:
                centerButton.setImageResource(R.drawable.ic_play_small);
                break;
            case Finishing:
                centerButton.setImageResource(R.drawable.ic_play_small);
                // Unlike Pause, the end state also resets the bar to 0.
                progressBar.setProgress(0);
                break;
            case Unknown:
                // Unknown falls through to default and leaves the icon unchanged.
                DebugLog.debug("do not change icon fo state Unknown");
            default:
                break;
        }
    }

    public void refreshState() {
        updateIcon(getCurrentState());
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            notifyPaused();
        } else {
            player.start();
            notifyPlaying();
        }
        refreshState();
    }

    private void notifyPaused() {
        if (listener != null) {
            listener.onPause();
        }
    }

    private void notifyPlaying() {
        if (listener != null) {
            listener.onPlay();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (centerButton != null) {
            centerButton.setEnabled(enabled);
        }
        // The seek bar's enabled state is changed only on API 21 and higher.
        if (progressBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setEnabled(enabled);
        }
        probeCanPause();
        super.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(MSG_HIDE);
        super.onDetachedFromWindow();
    }

    /**
     * Holds the view weakly, so queued messages do not keep a detached view in memory; messages
     * for a collected view are dropped.
     */
    private static class ControlsHandler extends Handler {

        private final WeakReference<PlayerControlsView> ref;

        ControlsHandler(PlayerControlsView owner) {
            ref = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerControlsView view = ref.get();
            // With no player, the message is dropped, so the tick loop ends until another message
            // is sent.
            if (view == null || view.player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE:
                    // MSG_HIDE ticks continue only while showing and not dragging;
                    // MSG_UPDATE_PROGRESS ticks regardless and then continues as MSG_HIDE.
                    if (!view.tracking && view.showing) {
                        scheduleTick(view);
                    }
                    break;
                case MSG_UPDATE_PROGRESS:
                    scheduleTick(view);
                    break;
                case MSG_UPDATE_LIKES:
                    if (!view.tracking) {
                        view.showLikes();
                    }
                    break;
            }
        }

        private void scheduleTick(PlayerControlsView view) {
            int pos = view.syncProgress();
            Message msg = obtainMessage(MSG_HIDE);
            // Aligns the next tick to the next 100 ms boundary of the position, e.g. 12345 ms
            // gives 55 ms; while dragging, pos is 0, so the delay is 100.
            int delay = 100 - (pos % 100);
            sendMessageDelayed(msg, delay);
        }
    }

}
