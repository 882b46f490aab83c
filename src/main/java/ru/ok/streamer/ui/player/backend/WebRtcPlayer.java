/*
 * Plays a stream's wss source as a WebRTC peer session for the seamless player fragment.
 * attachFragment inflates a layout that is not yet on screen; prepare builds a session and video
 * view inside it, and the session's CONNECTED or FAILED state calls the fragment's attachBackend
 * or detachBackend. attachToLayout adds the layout to the fragment's container, and detach,
 * destroy and a new prepare release the view and session.
 */
package ru.ok.streamer.ui.player.backend;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;

import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.live.R;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.rtc.PeerConnectionHolder;
import ru.ok.streamer.rtc.PeerSession;
import ru.ok.streamer.rtc.PeerStates;
import ru.ok.streamer.rtc.RtcSessionEvent;
import ru.ok.streamer.rtc.RtcUtils;
import ru.ok.streamer.rtc.signaling.ConnectRequest;
import ru.ok.streamer.rtc.ui.RtcVideoView;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;

public class WebRtcPlayer implements PlayerBackend {
    private final Context context;
    private final PeerConnectionHolder callConfig;
    private final boolean callsEnabled;

    private SeamlessPlayerFragment fragment;
    private View inflatedView;
    private RtcVideoView videoView;
    private FrameLayout sinkContainer;

    private PeerSession call;
    private RtcSessionEvent mediaControl;

    public WebRtcPlayer(Context context, PeerConnectionHolder callConfig, boolean callsEnabled) {
        this.context = context;
        this.callConfig = callConfig;
        this.callsEnabled = callsEnabled;
    }

    @Override
    public void attachFragment(SeamlessPlayerFragment fragment) {
        this.fragment = fragment;
        FrameLayout playerContainer = fragment.getPlayerContainer();
        // Inflated with the container for layout params only; it is added in attachToLayout, and
        // each attach inflates a new view.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.rtc_seamless_player, playerContainer, false);

        sinkContainer = inflatedView.findViewById(R.id.sink_container);
    }

    @Override
    public boolean prepare(Stream stream) {
        if (fragment == null) {
            return false;
        }
        VideoUrl url = stream.liveInfo != null ? stream.liveInfo.findSourceByScheme("wss") : null;
        if (url == null) {
            return false;
        }

        // Drops any earlier session and view, so a repeated prepare replaces them instead of
        // running two.
        releaseResources();

        // The only ICE server is one fixed STUN entry.
        List<PeerConnection.IceServer> iceServers = Collections.singletonList(
            PeerConnection.IceServer.builder("stun:stun.media.example").createIceServer()
        );

        // Connection details come from the wss URL itself.
        ConnectRequest connectRequest = ConnectRequest.fromUri(Uri.parse(url.getUrl()));

        MainApplication application = MainApplication.getApplication(context);
        OkHttpClient okHttpClient = application.getHttpClient();
        videoView = new RtcVideoView(context);

        call = new PeerSession(application, connectRequest, okHttpClient, iceServers,
                videoView, callConfig, callsEnabled);
        call.setStateListener(state -> onConnectionState(state));

        // The renderer shares the EGL context held by callConfig.
        videoView.init(RtcUtils.toEglContext(callConfig.webrtcGlobals.getEglBase()), null);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        videoView.setEnableHardwareScaler(true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);

        // The view sits in sinkContainer while the layout is still detached, so the session can
        // connect before anything is shown.
        sinkContainer.addView(videoView);

        // Audio starts on; attachToLayout then applies the fragment's setting.
        call.setAudioEnabled(true);

        // The host is given the session here and told to release it in releaseResources.
        fragment.getHostCallbacks().bindPeerSession(call);
        mediaControl = new RtcSessionEvent(call);

        VideoEvents.logEvent(VideoEventType.play, stream.id, VideoFormat.rtc,
                fragment.getPlaceParam(), true);

        return true;
    }

    private void onConnectionState(PeerStates.RtcState state) {
        // Other states are ignored; CONNECTED lets the fragment promote this backend if it is
        // still pending, FAILED makes it drop this backend.
        switch (state) {
            case CONNECTED:
                fragment.attachBackend(this);
                break;
            case FAILED:
                fragment.detachBackend(this);
                break;
        }
    }

    @Override
    public void attachToLayout(FrameLayout playerContainer) {
        call.setAudioEnabled(fragment.isAudioEnabled());
        // Adds the whole inflated layout, which already holds the video view in its sink
        // container.
        playerContainer.addView(inflatedView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void detach() {
        if (fragment != null) {
            // Removes the layout from the container before releasing; destroy skips this step.
            fragment.getPlayerContainer().removeView(inflatedView);
        }
        releaseResources();
    }

    @Override
    public void destroy() {
        releaseResources();
        fragment = null;
    }

    private void releaseResources() {
        // Releases the renderer before taking it out of sinkContainer.
        if (videoView != null) {
            videoView.release();
            sinkContainer.removeView(videoView);
            videoView = null;
        }

        if (call != null) {
            call.release();
            call = null;

            // The host's call is released only when a session existed.
            if (fragment != null) {
                fragment.getHostCallbacks().releaseCall();
            }

            mediaControl = null;
        }
    }

    @Override
    public long getPosition() {
        return call != null ? call.getPosition() : 0;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        if (call != null) {
            call.setAudioEnabled(enabled);
        }
    }

    @Override
    public TextureView getVideoView() {
        return videoView;
    }

    @Override
    public MediaController.MediaPlayerControl getPlayerControl() {
        // Null until prepare, and again after release.
        return mediaControl;
    }
}
