/*
 * Reads RGBA pixels out of the current GL context and turns them into an ARGB_8888 Bitmap.
 * captureView queues the read on a GLSurfaceView's GL thread and passes the result to a callback.
 * Each step returns null on failure instead of throwing.
 */
package ru.ok.media.utils;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.android.grafika.gles.GlUtil;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ScreenCapture {
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public static Bitmap readBitmap(int x, int y, int width, int height, GL10 gl) {
        ByteBuffer buf = readPixels(x, y, width, height, gl);
        if (buf == null) return null;
        return flipAndCreateBitmap(width, height, buf);
    }

    /**
     * Assumes tightly packed 4-byte pixels starting at the buffer's current position. GL rows
     * start at the bottom, so rows are swapped to put the image upright. The buffer's contents are
     * flipped in place.
     */
    public static Bitmap flipAndCreateBitmap(int width, int height, ByteBuffer buf) {
        final byte[] temp1 = new byte[width * 4];
        final byte[] temp2 = new byte[width * 4];
        final int startPos = buf.position();
        int pos1 = startPos;
        // Offset of the last row. For example, width 2 and height 3 give 8-byte rows and pos2 =
        // start+16. Only one swap happens in that case, and the middle row stays where it is.
        int pos2 = pos1 + (height - 1) * width * 4;
        // swap rows top-to-bottom to flip the image vertically
        for (int i = 0; i < height / 2; i++) {
            buf.position(pos1);
            buf.get(temp1);
            buf.position(pos2);
            buf.get(temp2);
            buf.position(pos1);
            buf.put(temp2);
            buf.position(pos2);
            buf.put(temp1);
            pos1 += width * 4;
            pos2 -= width * 4;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The swaps moved the position, so it is reset before copying the pixels.
            buf.position(startPos);
            bitmap.copyPixelsFromBuffer(buf);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static void captureView(GLSurfaceView view, BitmapCallback callback) {
        int w = view.getWidth();
        int h = view.getHeight();
        // A zero-sized view reports null at once on the caller's thread without queueing anything.
        if (w == 0 || h == 0) {
            callback.onBitmap(null);
            return;
        }
        // Runs on the GL thread, where the view's context is current. The callback is therefore
        // also invoked on that thread.
        view.queueEvent(() -> {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
            Bitmap bitmap = readBitmap(0, 0, w, h, gl);
            callback.onBitmap(bitmap);
        });
    }

    public static ByteBuffer readPixels(int x, int y, int width, int height, GL10 gl) {
        ByteBuffer buf;
        try {
            // Needs width*height*4 bytes. Any failure here yields null.
            buf = ByteBuffer.allocateDirect(width * 4 * height);
        } catch (Exception e) {
            return null;
        }
        try {
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
            GlUtil.checkGlError("glReadPixels");
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        return buf;
    }
}
