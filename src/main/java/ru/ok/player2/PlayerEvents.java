/*
 * Contract for a player that takes a data source, audio bytes and video frames, is driven by
 * start, pause, stop, flush and reset, reports progress through Callback, and exposes its
 * BasePlayer through getRenderer.
 */
package ru.ok.player2;

import java.nio.ByteBuffer;

import ru.ok.media.StreamNetStats;
import ru.ok.media.utils.FrameBufferHolder;
import ru.ok.media.utils.Size2;

public interface PlayerEvents {
    interface Callback {
        void onError();
        void onSeeked();
        void onStopped();
        void onCompleted();
        void onPaused();
        void onStarted();
        void onBuffering(int percent);
    }

    void setDataSource(String url);
    void start();
    void stop();
    void writeAudio(byte[] audio, int length);
    void queueFrame(FrameBufferHolder buffer, boolean forceRender, int flagsFromFrame);
    void setOutput(Size2 size);
    void reset();
    void pause();
    void flush();
    boolean isPlaying();
    boolean isEnded();
    boolean supportsTrack(int type);
    void selectTrack(int type);
    /**
     * Takes raw buffer data tagged with an epoch, unlike queueFrame, which takes a frame holder
     * and frame flags.
     */
    void feedBuffer(ByteBuffer buffer, boolean forceRender, int epoch);
    StreamNetStats getStats();
    long getPosition();

    BasePlayer getRenderer();
}
