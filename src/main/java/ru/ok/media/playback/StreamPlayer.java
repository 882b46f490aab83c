/*
 * Plays a single stream URL through BasePlayer, setting the voice flag at construction. The error,
 * retry, unpublish and buffering callbacks only write info log lines.
 */
package ru.ok.media.playback;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

import ru.ok.audio.util.AudioConfig;
import ru.ok.media.BasePlayer;
import ru.ok.media.logging.PlayerListener;
import ru.ok.video.sharing.VideoUrl;

public class StreamPlayer extends BasePlayer {

    private static final String logTag = "ru.ok.media.a.a";

    /**
     * setVoice runs only after the superclass constructor has finished.
     */
    public StreamPlayer(Context context, AudioConfig audioConfig, String decoderConfig, PlayerListener callback, boolean voice) {
        super(context, audioConfig, decoderConfig, callback);
        setVoice(voice);
    }

    public void playUrl(String streamUrl) {
        // The URL becomes the only entry of an immutable one-element list passed to start.
        start(Collections.singletonList(new VideoUrl(streamUrl, -1L, true)), 500);
    }

    @Override
    protected void onError(int error) {
        Log.i(logTag, "handleError: " + error);
    }

    @Override
    protected void onRetry() {
        Log.i(logTag, "handleRetry");
    }

    @Override
    protected void onUnpublished() {
        Log.i(logTag, "handleUnpublished");
    }

    @Override
    protected void onBuffering(boolean buffering) {
        // The buffering flag is ignored, so starting and stopping log the same message.
        Log.i(logTag, "handleBuffering");
    }
}
