/*
 * Plays a live HLS stream from position 0 with its own layout, marks the comments view as live and
 * rotates the video surface on orientation messages. A message with enabled set rotates at once,
 * while any other is applied after liveDelayMs, read from the "hls.live.delay" setting with a
 * 30000 ms default. Every video size update goes straight to the video surface.
 */
package ru.ok.streamer.ui.player.exo;

import android.os.Bundle;
import android.view.View;

import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.PlayerParams;
import ru.ok.streamer.ui.player.StreamFragment;

public class HlsLivePlayer extends ExoPlayerBase {

    /**
     * Delay in milliseconds before a message without enabled set is applied; it is read once per
     * player.
     */
    private final long liveDelayMs;

    public HlsLivePlayer(StreamFragment streamFragment, Bundle args) {
        super(streamFragment, args);
        liveDelayMs = PMS.getLong("hls.live.delay", 30_000L);
    }

    public static BasePlayerFragment create(StreamFragment streamFragment, Stream info, String place, ChannelsBundle bundle, int targetPosition) {
        long startPosition = 0;
        Bundle args = PlayerParams.createArgs(info, startPosition, place, bundle, targetPosition);
        return new HlsLivePlayer(streamFragment, args);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (commentsView != null) {
            commentsView.setIsLiveStream(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hls_live_player_fragment;
    }

    @Override
    public void onOrientation(OrientationMessage msg) {
        if (msg.enabled) {
            videoSurface.applyRotation(msg.orientation);
        } else {
            // delay the change so it matches the live stream lag
            videoSurface.postDelayed(() -> applyOrientation(msg), liveDelayMs);
        }
    }

    private void applyOrientation(OrientationMessage msg) {
        // The delayed call can run after the fragment has left its activity, and in that case it
        // does nothing.
        if (getAttachedActivity() == null) {
            return;
        }
        videoSurface.applyRotation(msg.orientation);
    }

    @Override
    protected void onVideoSizeUpdated(int width, int height) {
        videoSurface.setVideoSize(width, height);
    }

}
