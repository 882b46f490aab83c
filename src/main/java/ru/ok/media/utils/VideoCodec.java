/*
 * Declares a video codec: callers get and queue buffers, wait for a frame and stop it, while a
 * listener receives output frames and format changes.
 */
package ru.ok.media.utils;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface VideoCodec {

    interface CodecListener {
        void onFrame(ByteBuffer frame);

        void onFormatChanged(MediaFormat format);
    }

    void queueBuffer(ByteBuffer buffer);

    boolean awaitFrame(int length, long timestamp);

    void setListener(CodecListener listener);

    ByteBuffer getBuffer(int bufferLength);

    void stop();
}
