/*
 * Plays an HLS stream in a mini-player view through a PlayerController, with orientation markers
 * drawn over the texture view. The player is created when the view attaches to the window. It is
 * released on detach, which saves its position so the next playUrl starts from there. Playback
 * begins only once the SurfaceTexture is available. The Surface wrapping it is also handed to the
 * SurfaceNotifier, which the player uses as subtitle output. Player callbacks show or hide the
 * loading indicator, show the error state, and rewind to the start when playback ends.
 */
package ru.ok.streamer.window.overlay.hls;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.MediaController;

import java.util.List;

import ru.ok.android.video.model.ResizeMode;
import ru.ok.android.player.surface.SurfaceNotifier;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.Stream;
import ru.ok.json2.DebugLog;
import ru.ok.player.PlayerController;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.OrientationListener;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.streamer.ui.player.orientation.OrientationLoader;
import ru.ok.streamer.ui.player.progress.PlayerMarkerHandler;
import ru.ok.streamer.window.overlay.MiniPlayerView;

public class HlsPlayerWindow extends MiniPlayerView implements PlayerController.PlayerListener, OrientationListener, OrientationLoader.OrientationListener {
    protected PlayerController player;
    private Surface surface;
    /**
     * Start position handed to the player in playUrl. The constructor sets it, and detachPlayer
     * overwrites it with the player's current position.
     */
    private long position = 0;
    /**
     * Receives the current Surface, or null, and is registered as the player's subtitle output in
     * attachPlayer. setRender can replace it.
     */
    private SurfaceNotifier render = new SurfaceNotifier();

    public HlsPlayerWindow(Context context, Stream track, long position, int maxWidth, int maxHeight) {
        super(context, track, maxWidth, maxHeight);
        this.position = position;

        // The handler gets the player's control in playUrl and the orientation markers in
        // onOrientationsLoaded.
        handler = new PlayerMarkerHandler(textureView,this);

        String url = track.urlOrientations;
        // Orientation markers are fetched only when the stream has a non-empty orientations URL.
        // The loader runs on NetworkExecutor and reports back through onOrientationsLoaded.
        if (!TextUtils.isEmpty(url)){
            urlLoader = new OrientationLoader(url);
            urlLoader.setListener(this);
            NetworkExecutor.execute(urlLoader);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // The wrapper Surface is kept so that setRender can pass it on and
        // onSurfaceTextureDestroyed can release it.
        this.surface = new Surface(surface);
        if (render != null){
            render.setSurface(this.surface);
        }
        // playVideo returns false only when the stream has no usable HLS URL. That case shows the
        // error state instead of starting playback.
        if (!playVideo(getVideo())){
            showError();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (render != null){
            // The notifier is cleared before the Surface is released, so it never holds a released
            // Surface.
            render.setSurface((Surface) null);
        }
        if (this.surface != null){
            this.surface.release();
            this.surface = null;
        }
        // True lets the TextureView release the SurfaceTexture on every version, since nothing
        // else here releases it.
        return true;
    }

    @Override
    public long getCurrentPosition() {
        // Reports 0 while no player exists, that is, before attach or after detach.
        if (player != null){
            return player.getPlayerControl().getCurrentPosition();
        }
        return 0;
    }

    public void setVideoRotation(int rotation) {

    }

    public int getVideoRotation() {
        return 0;
    }

    public void setVideoWidthHeightRatio(float widthHeightRatio) {

    }

    public View getView() {
        return this;
    }

    public ResizeMode getVideoScaleType() {
        return null;
    }

    public int getRenderWindowWidth() {
        return 0;
    }

    public int getRenderWindowHeight() {
        return 0;
    }

    /**
     * Returns false when the track, its urls, or both HLS URLs are null or empty. The live HLS URL
     * wins when both are set; for example, an empty urlLiveHls with a set urlHls plays urlHls.
     */
    public boolean playVideo(Stream track) {
        if (track == null || track.urls == null || (TextUtils.isEmpty(track.urls.urlLiveHls) && TextUtils.isEmpty(track.urls.urlHls))) {
            return false;
        }
        if (!TextUtils.isEmpty(track.urls.urlLiveHls)) {
            playUrl(getContext(), track.urls.urlLiveHls);
        } else {
            playUrl(getContext(), track.urls.urlHls);
        }
        return true;
    }

    /**
     * Needs player to exist already, so attachPlayer must have run. The start position is set
     * before play() so playback begins from the saved position. The marker handler is bound only
     * when the player exposes a control. A play event is logged for the current video as HLS from
     * the mini player.
     */
    protected void playUrl(Context context, String url) {
        player.setSource(url);
        player.setStartPosition(position);
        player.play();
        MediaController.MediaPlayerControl control = player.getPlayerControl();
        if (control != null) {
            handler.setPlayer(control);
        }
        VideoEvents.logEvent(VideoEventType.play,getVideo().id,VideoFormat.hls, VideoSource.miniPlayer.name(), true );
    }

    @Override
    public void onPlaybackEnded() {
        onFinished();
    }

    @Override
    public void onPlaybackReady() {
        DebugLog.debug("ready");
        hideLoading();
    }

    @Override
    public void onBuffering() {
        DebugLog.debug("buffering");
        showLoading();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Rewinds after the base handling, so the next play starts from 0. This needs a live
        // player.
        player.getPlayerControl().seekTo(0);
    }

    @Override
    public void onError(Exception e) {
        showError();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (handler != null){
            // Sizes the texture view to the decoded video dimensions. The rotation and pixel ratio
            // are not used here.
            textureView.setVideoSize(width, height);
        }
    }

    /**
     * Registers this view for playback callbacks and the current render as subtitle output. No
     * player is created when getContext() returns null.
     */
    private void attachPlayer(){
        Context context = getContext();
        if (context != null) {
            player = PlayerController.create(context);
            player.addListener(this);
            player.setSubtitleOutput(render);
        }
    }
    private void detachPlayer(){
        if (player != null) {
            // The position is read before release so a later playUrl resumes from it.
            position = player.getPlayerControl().getCurrentPosition();
            player.release();
            player.removeListener(this);
            player = null;
        }
    }



    private OrientationLoader urlLoader;
    private PlayerMarkerHandler handler;

    @Override
    public void onOrientationsLoaded(List<OrientationMessage> messages) {
        handler.addMarkers(messages);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Message 1001 is sent on attach and removed on detach, so the handler only processes it
        // while the view is attached.
        handler.sendEmptyMessage(1001);
        attachPlayer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(1001);
        detachPlayer();
        // Clearing the listener keeps a late orientation result from reaching a detached view.
        if (urlLoader != null){
            urlLoader.setListener(null);
        }
    }

    @Override
    public void onOrientation(OrientationMessage message) {
        // A single orientation change goes both to the texture view and to this view's own
        // orientation.
        textureView.onOrientation(message);
        setOrientation(message.orientation);
    }

    /**
     * The new notifier is given the current Surface, which may be null. The player picks up render
     * only in attachPlayer, so a notifier set after attach is not its subtitle output.
     */
    public void setRender(SurfaceNotifier render) {
        this.render = render;
        if (render != null){
            render.setSurface(this.surface);
        }
    }

}
