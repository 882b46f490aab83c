package com.android.grafika.gles;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers shared by the capture and encoder code.
 */
public final class GlUtil {
    public static final String TAG = "Grafika";

    private GlUtil() {
    }

    /**
     * Throws when the last GL call left an error, naming the operation and the error code.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }
}
