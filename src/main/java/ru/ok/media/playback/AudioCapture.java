/*
 * Plays a single URL through the inherited playback path, applying the autoresume setting at
 * construction; the error, retry, unpublished and buffering callbacks only write to the log.
 */
package ru.ok.media.playback;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import ru.ok.audio.util.AudioUtils;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.media.BasePlayer;
import ru.ok.media.listener.PlayerListener;

public class AudioCapture extends BasePlayer {
    private static final String TAG;

    static {
        TAG = "ru.ok.media.a.a";
    }

    public AudioCapture(Context context, AudioUtils utils, String name, PlayerListener listener, boolean isAutoresumeEnabled) {
        super(context, utils, name, listener);
        setAutoresumeEnabled(isAutoresumeEnabled);
    }

    public void playUrl(String url) {
        // The one URL is wrapped in an immutable one-element list because play takes a list of
        // sources.
        List<VideoUrl> videoUrlList = Collections.singletonList(new VideoUrl(url, -1L, true));
        play(videoUrlList, 500);
    }

    @Override
    protected void handleError(int error) {
        Log.i(TAG, "handleError: " + error);
    }

    @Override
    protected void handleRetry() {
        Log.i(TAG, "handleRetry");
    }

    @Override
    protected void handleUnpublished() {
        Log.i(TAG, "handleUnpublished");
    }

    @Override
    protected void handleBuffering(boolean buffering) {
        // Only the event name is logged; the buffering flag itself is not included.
        Log.i(TAG, "handleBuffering");
    }
}
