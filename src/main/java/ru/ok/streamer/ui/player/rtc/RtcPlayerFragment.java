/*
 * Plays a live stream over a WebRTC PeerSession whose video is drawn into an RtcVideoView placed
 * inside sink_container. resumePlayback() calls startPlayer(), which builds the session and view,
 * wires a state listener and binds the session to the host. pausePlayback(), onStreamEnd(),
 * releasePlayer() and the connection-failure path all tear down through releaseSession(). Session
 * states map to buffering, ended or an error dialog. onLogin() turns calls in the comments view on
 * or off after a short delay.
 */
package ru.ok.streamer.ui.player.rtc;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.rtc.PeerConnectionHolder;
import ru.ok.streamer.rtc.PeerSession;
import ru.ok.streamer.rtc.PeerStates;
import ru.ok.streamer.rtc.RtcSessionEvent;
import ru.ok.streamer.rtc.RtcUtils;
import ru.ok.streamer.rtc.signaling.ConnectRequest;
import ru.ok.streamer.rtc.ui.RtcVideoView;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.PlayerParams;
import ru.ok.streamer.ui.player.RepeatDialogFragment;
import ru.ok.streamer.ui.player.StreamFragment;

/**
 * Plays a stream over a WebRTC peer session rendered into sink_container. The session and its view
 * are created in startPlayer() and torn down in releaseSession().
 */
public class RtcPlayerFragment extends BasePlayerFragment {
    private ViewGroup sinkContainer;
    private RtcVideoView rtcVideoView;
    private PeerSession rtcCall;
    private boolean audioMuted;

    /**
     * Starts true so the first resume begins playback. After a pause it stays true only if a
     * session was running at that moment.
     */
    private boolean resumeOnStart = true;
    final PeerConnectionHolder rtcConfig;
    final boolean callsSupported;

    public RtcPlayerFragment(PeerConnectionHolder rtcConfig, boolean callsSupported, StreamFragment fragment, Bundle params) {
        super(fragment, params);
        this.rtcConfig = rtcConfig;
        this.callsSupported = callsSupported;
    }

    public static BasePlayerFragment newInstance(Stream stream, String place, ChannelsBundle channelsBundle, int newOrderCount, int totalCount, PeerConnectionHolder rtcConfig, boolean callsSupported, StreamFragment fragment) {
        Bundle args = PlayerParams.createArgs(stream, 0L, place, channelsBundle, newOrderCount, totalCount);
        return new RtcPlayerFragment(rtcConfig, callsSupported, fragment, args);
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        sinkContainer = (ViewGroup) contentView.findViewById(R.id.sink_container);
        commentsView.setIsLiveStream(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rtc_player_fragment;
    }

    @Override
    public void resumePlayback() {
        super.resumePlayback();
        if (!resumeOnStart) {
            return;
        }

        notifyPlayerState(PlaybackStopReason.OTHER);

        // startPlayer() is what actually starts the session. A false result here means no session
        // could be started.
        if (!startPlayer()) {
            onPlaybackError();
        }
    }

    @Override
    public void pausePlayback() {
        super.pausePlayback();
        // Read before releaseSession() clears rtcCall, so the next resume restarts only a stream
        // that was actually playing.
        resumeOnStart = rtcCall != null && rtcCall.isRunning();
        releaseSession();
    }

    @Override
    public void initPlayer() {
    }

    @Override
    protected VideoFormat getStreamType() {
        return VideoFormat.rtc;
    }

    @Override
    protected boolean startPlayer() {
        // Needs a source with the "wss" scheme in the live info. Without one the method returns
        // false and resumePlayback() reports an error.
        VideoUrl streamUrl = getVideoInfo().liveInfo != null ? getVideoInfo().liveInfo.findSourceByScheme("wss") : null;
        if (streamUrl == null) {
            return false;
        }
        // A running session is kept as is and counts as success, so repeated resumes do not open a
        // second connection.
        if (rtcCall != null && rtcCall.isRunning()) {
            Logger.warn("Player already running, do not run twice");
            return true;
        }
        // Clears any stopped session or leftover view before new ones are built.
        releaseSession();

        if (getContextActivity() == null) {
            return false;
        }

        // A single STUN server is passed; no TURN server is configured here.
        List<PeerConnection.IceServer> iceServer = Collections.singletonList(PeerConnection.IceServer.builder("stun:videostun.mycdn.me").createIceServer());
        ConnectRequest callParams;
        callParams = ConnectRequest.fromUri(Uri.parse(streamUrl.getUrl()));


        Application application = getAttachedActivity().getApplication();
        OkHttpClient client = MainApplication.getApplication(getAttachedActivity()).getHttpClient();

        rtcVideoView = new RtcVideoView(getAttachedActivity());
        PeerStates.RtcStateListener l = new PeerStates.RtcStateListener() {
            @Override
            public void stateChanged(PeerStates.RtcState state) {
                // DISCONNECTED and INIT report buffering, and CONNECTED goes through
                // notifyPlaybackEnded(), which here also hides the host's message. FAILED goes
                // through onConnectionFailed(), which moves the work onto the UI thread.
                switch (state) {
                    case DISCONNECTED:
                    case INIT:
                        notifyPlayerState(PlaybackStopReason.BUFFERING);
                        break;
                    case CONNECTED:
                        notifyPlaybackEnded();
                        break;
                    case FAILED:
                        onConnectionFailed();
                        break;
                }
            }
        };
        rtcCall = new PeerSession(application, callParams, client, iceServer, rtcVideoView, rtcConfig, callsSupported);
        rtcCall.setStateListener(l);

        // The renderer is initialised with the EGL context from rtcConfig's WebRTC globals, so it
        // shares that context with the rest of the video pipeline.
        rtcVideoView.init(RtcUtils.getEglContext(rtcConfig.webrtcGlobals.getEglBase()), null);
        // In WebRTC renderers the first type applies when video and view orientation match and the
        // second when they differ, so a mismatched frame is fitted rather than cropped.
        rtcVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        rtcVideoView.setEnableHardwareScaler(true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        rtcVideoView.setLayoutParams(params);

        sinkContainer.addView(rtcVideoView);

        rtcCall.setMuted(audioMuted);
        // Each session id the session emits rebuilds the media control from the current rtcCall;
        // notifySession() ignores the id value.
        rtcCall.sessionIdEvents().subscribe(id -> notifySession(id));
        getHost().bindPeerSession(rtcCall);

        VideoEvents.logEvent(VideoEventType.play, getVideoInfo().id, VideoFormat.rtc, getPlaceParam(), true);

        return true;
    }

    private void notifySession(Long id) {
        RtcSessionEvent event = new RtcSessionEvent(rtcCall);
        attachMediaControl(event);
    }

    @Override
    public void onStreamEnd() {
        super.onStreamEnd();
        releaseSession();
    }

    /**
     * Safe to call repeatedly because each part is nulled after release. The view's renderer is
     * released before the view is removed, and the host's releaseCall() runs only when a session
     * actually existed.
     */
    private void releaseSession() {
        if (rtcVideoView != null) {
            rtcVideoView.release();
            sinkContainer.removeView(rtcVideoView);
            rtcVideoView = null;
        }

        if (rtcCall != null) {
            rtcCall.release();
            rtcCall = null;
            getHost().releaseCall();
        }
    }

    @Override
    public long getVideoId() {
        // Reports 0 while no session exists, for example after a pause or an error.
        if (rtcCall == null) {
            return 0L;
        }
        return rtcCall.getVideoId();
    }

    private void onConnectionFailed() {
        final Activity activity = getAttachedActivity();
        // Skips the dialog when the fragment has no activity or the activity is closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showErrorDialog(activity));
    }

    private void showErrorDialog(Activity activity) {
        // The call is stopped and the session released before the dialog appears, so retrying from
        // the dialog starts from a clean state.
        getHost().stopCall();
        OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "error", "param", "rtc.error");
        notifyPlaybackEnded();
        releaseSession();

        RepeatDialogFragment fragment = RepeatDialogFragment.newInstance(
                getResources().getString(R.string.video_error_network_error)
        );
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.add(fragment, "Dialog_error");
        // commitAllowingStateLoss() lets the dialog be added even after the activity has saved its
        // state, where commit() would throw.
        fragmentTransaction.commitAllowingStateLoss();

        // Clears keep-screen-on because nothing is playing after the error.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();
        if (commentsView != null) {
            commentsView.release();
        }
        releaseSession();

        // The stop event is logged only when video info is present, since its id is required.
        if (getVideoInfo() != null) {
            VideoEvents.logEvent(VideoEventType.stop, getVideoInfo().id, VideoFormat.rtc, getPlaceParam());
        }
    }

    @Override
    public void onStreamPause() {
        super.onStreamPause();
        ThreadUtil.checkMainThread();
    }

    @Override
    protected void notifyPlayerState(PlaybackStopReason reason) {
        super.notifyPlayerState(reason);
        ThreadUtil.checkMainThread();
    }

    @Override
    protected void notifyPlaybackEnded() {
        super.notifyPlaybackEnded();
        ThreadUtil.checkMainThread();
        hideMessage();
    }

    @Override
    public void onStreamCont() {
        super.onStreamCont();
        ThreadUtil.checkMainThread();
        hideMessage();
    }

    private void hideMessage() {
        StreamFragment host = getHost();
        // Skips the call when getHost() returns null.
        if (host instanceof StreamFragment) {
            host.hideMessage();
        }
    }

    @Override
    public void onLogin(boolean connected, LoginMessage loginMessage) {
        // The flag is computed now but applied 500 ms later on the main handler. By then the
        // comments view may be gone, which is why applyCallsEnabled() checks for null again.
        final boolean enabled = loginMessage.acceptStreamCall && commentsView != null && callsSupported;
        ThreadUtil.getMainHandler().postDelayed(() -> applyCallsEnabled(enabled), 500L);
        super.onLogin(connected, loginMessage);
        scheduleSubscribeCheck();
    }

    private void applyCallsEnabled(boolean enabled) {
        if (commentsView != null) {
            commentsView.setCallsEnabled(enabled);
        }
    }

    @Override
    public void setActive(boolean isActive) {
        if (rtcCall != null) {
            rtcCall.setMuted(isActive);
        }
    }
}
