/*
 * Reads the current GL framebuffer into an ARGB_8888 Bitmap. captureView posts the read onto the
 * GLSurfaceView's render thread, where a GL context is current, and hands the result to the
 * callback there. readBitmap chains readPixels, which copies RGBA bytes into a direct buffer, with
 * flipToBitmap, which reverses the row order. The caught failures yield null instead of an
 * exception.
 */
package ru.ok.media.utils;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.android.grafika.gles.GlUtil;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GlScreenshot {
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public static void captureView(GLSurfaceView glSurfaceView, final BitmapCallback callback) {
        final int viewWidth = glSurfaceView.getWidth();
        final int viewHeight = glSurfaceView.getHeight();

        // A view not yet laid out has no pixels, so the callback gets null at once, on the
        // caller's thread.
        if (viewWidth == 0 || viewHeight == 0) {
            callback.onBitmap(null);
            return;
        }

        glSurfaceView.queueEvent(() -> {
            final EGL10 egl = (EGL10) EGLContext.getEGL();
            final GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
            final Bitmap snapshotBitmap = readBitmap(0, 0, viewWidth, viewHeight, gl);

            // Invoked on the GL thread, not the thread that called captureView.
            callback.onBitmap(snapshotBitmap);
        });
    }

    public static ByteBuffer readPixels(int x, int y, int viewWidth, int viewHeight, GL10 gl) {
        ByteBuffer buf;
        try {
            // Four bytes per RGBA pixel, e.g. 1080x1920 needs 8,294,400 bytes.
            buf = ByteBuffer.allocateDirect(viewWidth * 4 * viewHeight);
        } catch (Exception ex) {
            return null;
        }

        try {
            gl.glReadPixels(x, y, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
            GlUtil.checkGlError("glReadPixels");
        } catch (Exception ex) {
            ex.getMessage();
            return null;
        }

        return buf;
    }

    public static Bitmap readBitmap(int x, int y, int viewWidth, int viewHeight, GL10 gl) {
        final ByteBuffer buf = readPixels(x, y, viewWidth, viewHeight, gl);
        if (buf == null) {
            return null;
        }

        return flipToBitmap(viewWidth, viewHeight, buf);
    }

    public static Bitmap flipToBitmap(int viewWidth, int viewHeight, ByteBuffer buf) {
        // GL rows come bottom-up, so flip the image vertically before copying
        byte temp1[] = new byte[viewWidth*4];
        byte temp2[] = new byte[viewWidth*4];

        int startPosition = buf.position();
        int startPositionTop = startPosition;
        // Offset of the last row; for width 10 and height 4 that is 40*3 = 120 bytes past the
        // start.
        int startPositionBottom = startPosition + viewWidth * 4 * (viewHeight - 1);
        // With an odd height the middle row stays in place.
        int numberOfTops = viewHeight/2;

        for (int i=0; i<numberOfTops; i++) {
            //swap rows
            buf.position(startPositionTop);
            buf.get(temp1);
            buf.position(startPositionBottom);
            buf.get(temp2);
            buf.position(startPositionTop);
            buf.put(temp2);
            buf.position(startPositionBottom);
            buf.put(temp1);

            startPositionTop += viewWidth * 4;
            startPositionBottom -= viewWidth * 4;
        }

        try {
            Bitmap snapshotBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            // Rewind to the first row so the copy reads the whole flipped image.
            buf.position(startPosition);
            snapshotBitmap.copyPixelsFromBuffer(buf);
            return snapshotBitmap;
        } catch (OutOfMemoryError ignored) {
            return null;
        }
    }
}
