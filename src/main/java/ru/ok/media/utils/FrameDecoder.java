/*
 * Contract for a decoder fed by index: fill getBuffer(index), submit it with queueInputBuffer, and
 * receive output and format changes through Callback.
 */
package ru.ok.media.utils;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface FrameDecoder {
    void setCallback(Callback callback);
    void close();
    boolean queueInputBuffer(int index, long totalSize);
    ByteBuffer getBuffer(int bufferIndex);
    void releaseBuffer(ByteBuffer buffer);

    interface Callback {
        void onFormatChanged(MediaFormat newFormat);
        void onBuffer(ByteBuffer byteBuffer);
    }
}
