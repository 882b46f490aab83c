/*
 * Receives encoded frames with timestamp, key-frame flag and track, plus codec config bytes.
 */
package com.android.grafika;

import ru.ok.media.utils.FrameBufferHolder;

public interface EncodedFrameListener {
    void onEncodedFrame(FrameBufferHolder buffer, long ptsUsec, boolean keyFrame, int trackId);
    void onConfigData(byte[] data);
    boolean isAccepting();
}
