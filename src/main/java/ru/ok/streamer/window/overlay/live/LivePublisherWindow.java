package ru.ok.streamer.window.overlay.live;

import android.content.Context;
import android.graphics.SurfaceTexture;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.audio.util.AudioUtils;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.media.BasePlayer;
import ru.ok.media.utils.DecoderSettings;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.model.Gift;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.stats.DebugLogWriter;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.streamer.ui.player.rtmp.OrientationSync;
import ru.ok.streamer.utils.ChatSubscriptions;
import ru.ok.streamer.window.overlay.MiniPlayerView;

public class LivePublisherWindow extends MiniPlayerView {
    /**
     * The chat subscription for this stream. It becomes null after releasePlayback.
     */
    public PlayerDataManager session;
    /**
     * Null until startRtmpPlayback creates it, and null again after releasePlayback.
     */
    private BasePlayer publisher;
    /**
     * Holds chat orientation frames and emits orientations to scheduleOrientation. It is reset
     * whenever the player is released.
     */
    private OrientationSync orientationSync;

    public LivePublisherWindow(Context context, Stream track, int maxWidth, int maxHeight) {
        super(context, track, maxWidth, maxHeight);
        orientationSync = new OrientationSync(this::scheduleOrientation);
        // The chat badge is built only when the stream has liveInfo.
        Gift config = PublishConfigFactory.createConfig(track);
        // The subscription is released in releasePlayback through unsubscribe.
        session = ChatSubscriptions.getInstance(context).subscribe(this, config, true, false, null);
        // The typing debounce comes from the PMS key, with 1000 ms used when the key is absent.
        session.typingIntervalMs = PMS.from(context).getIntValue("chat.typing.debounce.time", 1000);
        session.setCurrentUserId(AccountUtils.getUserId(getContext()));
        // Only two chat events are handled. Orientation frames are queued in the sync, and a
        // stream end triggers onFinished, which shows the finish message.
        session.addCallback(new PublisherListenerAdapter() {
            @Override
            public void onOrientation(OrientationMessage message) {
                super.onOrientation(message);
                orientationSync.addFrame(message);
            }

            @Override
            public void onStreamEnd() {
                super.onStreamEnd();
                LivePublisherWindow.this.onFinished();
            }
        });
    }

    private void scheduleOrientation(int orientation){
        // OrientationSync may call this from any thread, so the orientation is applied through
        // runOnUiThread.
        ThreadUtil.runOnUiThread(()->applyOrientation(orientation));
    }

    private void applyOrientation(int orientation){
        setOrientation(orientation);
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        showErrorMessage(R.string.finish_stream);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // Playback needs the surface, so it starts only here. A false result shows the error
        // state.
        if (!startRtmpPlayback(getVideo())) {
            showError();
        }
    }

    public boolean startRtmpPlayback(Stream track) {
        if (track.liveInfo == null){
            return false;
        }
        List<VideoUrl> urls = track.liveInfo.sources;
        if (urls == null){
            return false;
        }

        // only RTMP sources can be played here
        List<VideoUrl> rtmpUrls = new ArrayList<>(urls.size());
        for (VideoUrl url : urls){
            if (url.getUrl().regionMatches(true, 0, "rtmp://", 0, 7)){
                rtmpUrls.add(url);
            }
        }

        if (rtmpUrls.isEmpty()){
            return false;
        }

        if (publisher != null && publisher.isPlaying()){
            DebugLog.warn("Player already running, do not run twice");
            return true;
        }
        if (publisher != null){
            publisher.release();
            publisher = null;
            orientationSync.reset();
        }

        PMS pms = PMS.from(getContext());

        (publisher = new BasePlayer(getContext(),
                AudioUtils.parseAudioConfig(getContext(), pms.getStringValue("publisher.audio.system.config", "")),
                pms.getStringValue(DecoderSettings.settingsName,""), new DebugLogWriter(getContext())) {
            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
                // Reports the error through the view's message queue instead of directly from the
                // callback.
                postError(errCode);
            }

            @Override
            protected void onRetry() {
                super.onRetry();
                // A retry is logged to OneLog and shows the loading indicator until buffering
                // ends.
                OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "retry", new String[0]);
                post(this::showRetry);
            }

            private void showRetry() {
                showLoading();
            }

            @Override
            protected void onBuffering(boolean buffering) {
                super.onBuffering(buffering);
                // true shows the loading indicator and false hides it, both posted to the view.
                if (buffering){
                    post(this::onBufferingStart);
                } else {
                    post(this::onBufferingEnd);
                }
            }

            private void onBufferingStart() {
                showLoading();
            }

            private void onBufferingEnd() {
                hideLoading();
            }

            @Override
            protected void onUnpublished() {
                postUnpublished();
            }
            @Override
            protected void onVideoSizeChanged(int width, int height, double rotation) {
                // Size and rotation are applied on the UI thread because they change the texture
                // view.
                ThreadUtil.runOnUiThread(()-> applyVideoSize(width, height, rotation));
            }

            private void applyVideoSize(int width, int height, double rotation) {
                textureView.setVideoSize(width, height);
                // The rotation is truncated, e.g. 90.0 becomes 90.
                textureView.applyRotation((int) rotation);
            }

        }).setOpusDecoderEnabled(PMS.from(getContext()).getBooleanValue("opus_decoder_enabled", false));
        // The view must be set before start so video frames have a target.
        publisher.setVideoView(textureView);
        // The sync is resumed and registered as position listener before start, so it sees
        // positions from the first frame.
        orientationSync.resume();
        publisher.setPositionListener(orientationSync);
        // Buffer size from PMS, 5000 when unset. It is passed to start together with the filtered
        // RTMP sources.
        int defaultBuffer = pms.getIntValue("live.player.default.buffer", 5000);
        publisher.start(rtmpUrls, defaultBuffer);
        // Each new player starts unmuted. Later mute changes reach it through setMute.
        publisher.setMuted(false);
        VideoEvents.logEvent(VideoEventType.play,track.id,VideoFormat.rtmp, VideoSource.miniPlayer.name(), true );
        return true;
    }

    @Override
    public void setMute(boolean isMute) {
        super.setMute(isMute);
        if (publisher != null){
            publisher.setMuted(isMute);
        }
    }

    private void postUnpublished() {
        post(this::onUnpublished);
    }

    /**
     * Acts only while attached, hiding the loading indicator and releasing both the player and the
     * chat subscription.
     */
    private void onUnpublished() {
        DebugLog.debug("Unpublished");
        if (ViewCompat.isAttachedToWindow(this)) {
            hideLoading();
            releasePlayback();
        }
    }

    private void postError(final int errCode) {
        // Posts onError to the view's message queue.
        post(this::onError);
    }

    @Override
    public long getCurrentPosition() {
        // Always reports 0 for this live window.
        return 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The sync is reset even when no player exists, since releasePlayback resets it only when
        // releasing a player.
        orientationSync.reset();
        releasePlayback();
    }

    /**
     * Can be called repeatedly. The null checks make a second call do nothing. The chat is
     * unsubscribed with this view, the same owner it was subscribed with.
     */
    private void releasePlayback() {
        if (publisher != null){
            publisher.release();
            publisher = null;
            orientationSync.reset();
        }
        if (session != null){
            ChatSubscriptions.getInstance(getContext()).unsubscribe(session,this);
            session = null;
        }
    }

    private void onError() {
        DebugLog.debug("Error");
        // The error state is shown only while the view is attached, since a post can run after
        // detach.
        if (ViewCompat.isAttachedToWindow(this)) {
            hideLoading();
            showError();
        }
    }


}
