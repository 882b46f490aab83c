package ru.ok.media.playback;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

import ru.ok.audio.util.AudioSource2;
import ru.ok.data.media.source.MediaSource;
import ru.ok.media.BasePlayer;
import ru.ok.media.callback.PlayerCallback;

/**
 * Plays a single stream URL. The error, retry, unpublished and buffering handlers only log and
 * change no state.
 */
public class StreamPlayer extends BasePlayer {

    private static final String logTag = "ru.ok.media.a.a";

    public StreamPlayer(Context context, AudioSource2 audioTrackSource, String userAgent, PlayerCallback callback, boolean isHls) {
        super(context, audioTrackSource, userAgent, callback);
        setHlsEnabled(isHls);
    }

    public void playUrl(String streamUrl) {
        // The singletonList result is immutable, so any attempt to add or remove sources throws
        // UnsupportedOperationException.
        playSources(Collections.singletonList(new MediaSource(streamUrl, -1L, true)), 500);
    }

    @Override
    protected void handleError(int i) {
        Log.i(logTag, "handleError: " + i);
    }

    @Override
    protected void handleRetry() {
        Log.i(logTag, "handleRetry");
    }

    @Override
    protected void handleUnpublished() {
        Log.i(logTag, "handleUnpublished");
    }

    @Override
    protected void handleBuffering(boolean z) {
        Log.i(logTag, "handleBuffering");
    }
}
