/*
 * Captures the pixels of the current OpenGL surface into an Android Bitmap. captureView queues the
 * work on the GLSurfaceView's render thread, where the EGL context is current. readPixels copies
 * the RGBA framebuffer into a direct buffer, and flipToBitmap turns its bottom-up rows upright and
 * copies them into an ARGB_8888 bitmap. Failures along the way surface as a null bitmap, either
 * passed to the callback or returned.
 */
package ru.ok.media.utils;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.android.grafika.gles.GlUtil;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import ru.ok.json2.DebugLog;

public class GlBitmapCapture {
    private static final String TAG = "ru.ok.media.utils.g";

    public static interface BitmapCaptureCallback {

        void bitmapCaptured(Bitmap bitmap);
    }

    public static void captureView(final GLSurfaceView from, final BitmapCaptureCallback callback) {
        int width = from.getWidth();
        int height = from.getHeight();
        // A view that is not yet laid out has zero size, so the callback gets null at once on the
        // calling thread instead of a GL read.
        if (width != 0 && height != 0) {
            from.queueEvent(() -> readPixelsAndNotify(width, height, callback));
        } else {
            callback.bitmapCaptured(null);
        }
    }

    private static void readPixelsAndNotify(int width, int height, final BitmapCaptureCallback callback) {
        // Runs on the GL thread, so the current EGL context is the surface's own and its GL10 can
        // read the framebuffer.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
        callback.bitmapCaptured(createBitmap(0, 0, width, height, gl));
    }

    public static Bitmap createBitmap(int xStart, int yStart, int w, int h, GL10 gl) {
        ByteBuffer bytes = readPixels(xStart, yStart, w, h, gl);
        if (bytes == null) {
            return null;
        }

        return flipToBitmap(w, h, bytes);
    }

    // Flips the RGBA rows vertically in place, then copies them into a new bitmap
    public static Bitmap flipToBitmap(int w, int h, ByteBuffer bytes) {
        int pixelStride = 4;
        byte[] line_1 = new byte[w * pixelStride];
        byte[] line_2 = new byte[w * pixelStride];
        int strideLength = w * pixelStride;
        int startPosition = bytes.position();
        int currentStart0 = startPosition;
        // Offset of the last row; e.g. w=10 and h=5 give stride 40 and the last row at start +
        // 160.
        int currentEndn = startPosition + (h - 1) * strideLength;

        // Swaps rows pairwise from both ends; with an odd h the middle row stays, e.g. h=5 swaps
        // rows 0 with 4 and 1 with 3.
        int linesCount = h / 2;
        for (int i_n = 0; i_n < linesCount; i_n = i_n + 1) {
            bytes.position(currentStart0);
            bytes.get(line_1);

            bytes.position(currentEndn);
            bytes.get(line_2);

            bytes.position(currentStart0);
            bytes.put(line_2);

            bytes.position(currentEndn);
            bytes.put(line_1);

            currentStart0 = currentStart0 + strideLength;
            currentEndn = currentEndn - strideLength;
        }

        try {
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Rewinds to the first row because the flip loop moved the position and
            // copyPixelsFromBuffer reads from the current position.
            bytes.position(startPosition);
            frame.copyPixelsFromBuffer(bytes);
            return frame;
        } catch (OutOfMemoryError e) {
            DebugLog.warn(e, "Failed to create bitmap");
            return null;
        }
    }

    public static ByteBuffer readPixels(int xStart, int yStart, int w, int h, GL10 gl) {
        ByteBuffer bb;
        try {
            // Four bytes per pixel, matching the GL_RGBA and GL_UNSIGNED_BYTE read below.
            bb = ByteBuffer.allocateDirect(w * 4 * h);
        } catch (Exception e) {
            DebugLog.warn(e, "failed to create bitmap from glSurface");
            return null;
        }

        try {
            gl.glReadPixels(xStart, yStart, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
            // If this check throws, the catch below returns null rather than a partly filled
            // buffer.
            GlUtil.checkGlError("glReadPixels");

            return bb;
        } catch (Exception e) {
            DebugLog.errorFormat(e, "createBitmapFromGLSurface: %s", e.getMessage());
            return null;
        }
    }
}
