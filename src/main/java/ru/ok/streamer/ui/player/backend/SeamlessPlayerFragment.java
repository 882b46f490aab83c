/*
 * Shows a live stream through one of two backends, WebRTC or RTMP. Switching sets a pending
 * backend and calls its prepare; the backend later calls attachBackend when it can show video,
 * which promotes it to active and detaches the old one, or detachBackend when it fails. On resume,
 * a background PrepareTask loads the stream's calls and picks WebRTC if any is accepted, else
 * RTMP; an accepted call switches to WebRTC at once, and an ended call switches back to RTMP after
 * a configured delay. Buffering and ready reports count only from the active backend.
 */
package ru.ok.streamer.ui.player.backend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.chat.OrientationListener;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.StreamFragment;
import ru.ok.streamer.videostats.VideoFormat;

public class SeamlessPlayerFragment extends BasePlayerFragment {
    private final boolean seamlessEnabled;
    private final WebRtcPlayer seamlessBackend;
    private final PlayerBackend rtmpBackend;
    /**
     * Main-looper handler that runs the delayed switch back to RTMP.
     */
    private final Handler handler;
    /**
     * Delay before returning to RTMP after a call ends, read from PmsFlags.
     */
    private long switchDelayMs;
    private FrameLayout playerContainer;

    /**
     * The backend whose view is in the container; pendingBackend is prepared but not yet attached,
     * and attachBackend moves it here.
     */
    private PlayerBackend activeBackend;
    private PlayerBackend pendingBackend;

    // On until setActive says otherwise: the player never calls setActive, and the backends read
    // this in attachToLayout.
    private boolean audioEnabled = true;

    /**
     * Set between onStreamPause and onStreamCont; while set, buffering shows the pause message
     * instead.
     */
    private boolean streamPaused;
    private boolean buffering;

    /**
     * The one posted switch task, kept so it can be removed before another switch or on release.
     */
    private Runnable delayedSwitch;
    /**
     * Last orientation received, replayed to each backend when it becomes active.
     */
    private OrientationMessage mediaInfo;

    public SeamlessPlayerFragment(StreamFragment host, Context context, Bundle args,
                                  boolean seamlessEnabled, WebRtcPlayer seamlessBackend,
                                  PlayerBackend rtmpBackend) {
        super(host, args);

        this.seamlessEnabled = seamlessEnabled;
        this.seamlessBackend = seamlessBackend;
        this.rtmpBackend = rtmpBackend;

        handler = new Handler(Looper.getMainLooper());
        switchDelayMs = PmsFlags.getSwitchingKeepRtcDuration(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.seamless_player_fragment;
    }

    @Override
    protected void bindViews(final View view) {
        super.bindViews(view);
        playerContainer = view.findViewById(R.id.player_container);
        // Calls stay off until login info shows the viewer accepts calls and seamless playback is
        // enabled.
        if (commentsView != null) {
            commentsView.setCallsEnabled(false);
        }
    }

    @Override
    public void initPlayer() { }

    @Override
    public void resumePlayback() {
        super.resumePlayback();

        // Both backends get the fragment before any prepare, since prepare returns false without
        // one; WebRtcPlayer also inflates its view from the container here, which bindViews has
        // set.
        seamlessBackend.attachFragment(SeamlessPlayerFragment.this);
        rtmpBackend.attachFragment(this);

        startPlayer();
        getVideoSource().registerHandler("STREAM_CALL_ACCEPTED", (object) -> onCallAccepted(object));
        getVideoSource().registerHandler("STREAM_CALL_ENDED", (object) -> onCallEnded(object));
        getVideoSource().addOrientationListener((OrientationListener) this);
        LoginMessage loginInfo = commentsView != null ? commentsView.getLoginInfo() : null;
        if (loginInfo != null) {
            commentsView.setCallsEnabled(loginInfo.acceptStreamCall && seamlessEnabled);
        }
    }

    private void onCallAccepted(JSONObject object) {
        switchToWebRtc();
    }

    private void onCallEnded(JSONObject object) {
        scheduleSwitchToRtmp();
    }

    private void scheduleSwitchToRtmp() {
        // Nothing to do when RTMP is already active or pending; otherwise a repeated call end
        // restarts the delay.
        if (activeBackend != rtmpBackend && pendingBackend != rtmpBackend) {
            cancelDelayedSwitch();
            // seamless = true reloads the call list when the delay ends, so a call accepted
            // meanwhile keeps WebRTC, and a failed load keeps the current backend.
            delayedSwitch = new PrepareTask(this, true);
            handler.postDelayed(delayedSwitch, switchDelayMs);
        }
    }

    private void cancelDelayedSwitch() {
        if (delayedSwitch != null) {
            handler.removeCallbacks(delayedSwitch);
            delayedSwitch = null;
        }
    }

    @Override
    public void onLogin(boolean stateRequestInFlight, LoginMessage loginInfo) {
        super.onLogin(stateRequestInFlight, loginInfo);
        if (commentsView != null) {
            commentsView.setCallsEnabled(loginInfo.acceptStreamCall && seamlessEnabled);
        }
    }

    private void switchToWebRtc() {
        // An accepted call switches right away and drops any delayed switch back to RTMP.
        if (activeBackend != seamlessBackend && pendingBackend != seamlessBackend) {
            cancelDelayedSwitch();
            switchToBackend(true);
        }
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();
        // The queued switch is removed first so it cannot prepare a backend after release; then
        // both backends are detached and destroyed.
        cancelDelayedSwitch();
        if (activeBackend != null) {
            activeBackend.detach();
            activeBackend = null;
        }
        if (pendingBackend != null) {
            pendingBackend.detach();
            pendingBackend = null;
        }
        rtmpBackend.destroy();
        seamlessBackend.destroy();
    }

    @Override
    public void pausePlayback() {
        super.pausePlayback();
        detachActiveBackend();
    }

    private void detachActiveBackend() {
        if (activeBackend != null) {
            activeBackend.detach();
            activeBackend = null;
        }
    }

    private void switchToBackend(boolean isSeamless) {
        cancelDelayedSwitch();
        switchBackend(isSeamless ? seamlessBackend : rtmpBackend);
    }

    private void switchBackend(PlayerBackend backend) {
        // The active backend is never re-prepared, the pending one is not prepared twice, and a
        // different pending one is detached first; e.g. with WebRTC pending, switching to RTMP
        // detaches WebRTC and prepares RTMP.
        if (backend == activeBackend) {
            DebugLog.warn("ignoring reprepare");
            return;
        }
        if (pendingBackend != null) {
            DebugLog.warn("multiple prepare");
            if (backend == pendingBackend) {
                return;
            }
            PlayerBackend previousPending = pendingBackend;
            // pendingBackend is cleared before detach, so during detach the old backend is no
            // longer seen as pending.
            pendingBackend = null;
            previousPending.detach();
        }

        pendingBackend = backend;
        // The return value is not used; the backend reports back through attachBackend or
        // detachBackend.
        pendingBackend.prepare(getVideoInfo());
    }

    @Override
    protected VideoFormat getStreamType() {
        return VideoFormat.rtmp;
    }

    @Override
    public long getVideoId() {
        return activeBackend == null ? 0 : activeBackend.getPosition();
    }

    /**
     * Promotes the pending backend once it can show video. A call from any other backend is
     * dropped, and if that backend is not active it is detached, as it was replaced before it
     * finished preparing.
     */
    public void attachBackend(PlayerBackend backend) {
        if (pendingBackend != backend) {
            if (backend != activeBackend) {
                backend.detach();
            }
            return;
        }

        // The previous backend is detached only now, so its video stays up until the new one is
        // ready.
        if (activeBackend != null && activeBackend != backend) {
            activeBackend.detach();
        }

        if (activeBackend == backend) {
            return;
        }

        activeBackend = backend;
        pendingBackend = null;

        // attachToLayout reads isAudioEnabled() to set audio.
        activeBackend.attachToLayout(playerContainer);
        attachMediaControl(activeBackend.getPlayerControl());
        // Replays the last orientation so a backend that uses it starts from the current rotation.
        if (mediaInfo != null) {
            backend.setMediaInfo(mediaInfo);
        }
        TextureView videoView = backend.getVideoView();
        if (videoView != null) {
            // The blur view follows the newly active backend's video view.
            blurVideoFrameView.setTextureView(videoView);
        }
        notifyPlaybackEnded();
    }

    /**
     * Handles a backend failure. If the pending one fails, the active one is detached too; e.g.
     * RTMP active and WebRTC pending failing leaves no backend and reports a playback error.
     */
    public void detachBackend(PlayerBackend backend) {
        if (activeBackend == backend) {
            activeBackend.detach();
            activeBackend = null;
            onPlaybackError();
        }

        if (pendingBackend == backend) {
            pendingBackend.detach();
            pendingBackend = null;
            if (activeBackend != null) {
                activeBackend.detach();
                activeBackend = null;
            }
            onPlaybackError();
        }
    }

    public void onBackendBuffering(PlayerBackend backend) {
        // Reports from a backend that is not active are ignored.
        if (activeBackend != backend) {
            return;
        }

        if (streamPaused) {
            showPausedMessage();
        } else {
            buffering = true;
            notifyPlayerState(PlaybackStopReason.BUFFERING);
        }
    }

    public void onBackendReady(PlayerBackend backend) {
        if (activeBackend != backend) {
            return;
        }

        if (pendingBackend == backend) {
            attachBackend(backend);
            return;
        }

        // Ready ends a stream pause and hides its message.
        if (streamPaused) {
            streamPaused = false;
            hideMessage();
        }
        buffering = false;

        notifyPlaybackEnded();
    }

    public FrameLayout getPlayerContainer() {
        return playerContainer;
    }

    @Override
    public void onOrientation(OrientationMessage orientation) {
        super.onOrientation(orientation);
        // Stored so a backend attached later gets it in attachBackend.
        mediaInfo = orientation;
        if (activeBackend != null) {
            activeBackend.setMediaInfo(orientation);
        }
    }

    @Override
    public void onStreamPause() {
        super.onStreamPause();
        streamPaused = true;
    }

    @Override
    public void onStreamCont() {
        super.onStreamCont();
        streamPaused = false;
    }

    private void showPausedMessage() {
        if (getHost() != null) {
            getHost().showStatusMessage(R.string.pause_stream);
        }
    }

    private void hideMessage() {
        if (getHost() != null) {
            getHost().hideMessage();
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    @Override
    public void setActive(boolean isActive) {
        // Stored too, since attachToLayout reads it through isAudioEnabled when a backend attaches
        // later.
        audioEnabled = isActive;
        if (activeBackend != null) {
            activeBackend.setAudioEnabled(audioEnabled);
        }
    }

    @Override
    protected boolean startPlayer() {
        // The call list loads off the UI thread; true is returned before any backend is chosen.
        ThreadUtil.runInBackground(new PrepareTask(this, false));
        return true;
    }

    // Loads the stream's calls and switches to WebRTC if one is accepted, otherwise to RTMP
    private static class PrepareTask implements Runnable {
        /**
         * A weak reference, so a queued task does not keep the fragment reachable.
         */
        private final WeakReference<SeamlessPlayerFragment> fragmentRef;
        // when set, a failed load does not fall back to RTMP
        private final boolean seamless;

        private PrepareTask(SeamlessPlayerFragment fragment, boolean seamless) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.seamless = seamless;
        }

        @Override
        public void run() {
            SeamlessPlayerFragment fragment = fragmentRef.get();
            // isPlaybackResumed() is checked again on the UI thread before switching, because the
            // load completes later.
            if (fragment != null && fragment.isPlaybackResumed()) {
                // Loads the first page of the stream's calls going forward.
                fragment.getHost().getRtcCall().getCallListLoader()
                        .load(null, LoadDirection.FORWARD, new LoadCallback<PageResult<WebRtcCall>>() {
                            @Override
                            public void onSuccess(PageResult<WebRtcCall> result) {
                                // One accepted call is enough to choose WebRTC; an empty list
                                // chooses RTMP.
                                boolean accepted = false;
                                for (WebRtcCall call : result.items) {
                                    if (WebRtcCall.CallState.ACCEPTED == call.state) {
                                        accepted = true;
                                        break;
                                    }
                                }
                                dispatch(accepted);
                            }

                            private void dispatch(boolean accepted) {
                                // Switching runs on the UI thread, where the backends touch views.
                                ThreadUtil.runOnUiThread(() -> applyResult(accepted));
                            }

                            private void applyResult(boolean accepted) {
                                SeamlessPlayerFragment fragment = fragmentRef.get();
                                if (fragment != null && fragment.isPlaybackResumed()) {
                                    fragment.switchToBackend(accepted);
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                DebugLog.error(error);
                                // The start on resume falls back to RTMP on error.
                                if (!seamless) {
                                    dispatch(false);
                                }
                            }
                        }, 30);
            }
        }
    }
}
