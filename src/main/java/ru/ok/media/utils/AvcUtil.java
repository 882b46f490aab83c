/*
 * Hands the source's remaining bytes, with both buffers' current positions, to the native
 * startCodesToMP4 routine from native_tools, which is loaded in the static block.
 */
package ru.ok.media.utils;

import java.nio.ByteBuffer;

public class AvcUtil {

    public static void copyToMp4(ByteBuffer source, ByteBuffer dest) {
        // The destination must have room for at least every remaining source byte.
        if (dest.remaining() < source.remaining()) {
            throw new IllegalArgumentException("dest buffer too small");
        }
        startCodesToMP4(source, source.position(), dest, dest.position(), source.remaining());
    }

    private static native void startCodesToMP4(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int length);

    static {
        System.loadLibrary("native_tools");
    }
}
