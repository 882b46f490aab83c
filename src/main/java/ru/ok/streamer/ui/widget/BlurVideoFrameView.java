/*
 * Draws a blurred copy of the current video frame under a dark overlay and refreshes it every few
 * seconds. setTextureView attaches to the video's TextureView, and updateBitmapSize sizes a
 * quarter-resolution capture bitmap whenever that view's layout changes. blurHandler grabs a frame
 * on the main thread and blurs the crop matching this view's aspect ratio in a background task. It
 * then posts the result to setBlurDrawable, which crossfades from the previous image. Bitmaps
 * cycle through blurHolder: each blur acquires one and the crossfade listener releases one back,
 * while setPaused stops and restarts the cycle.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.utils.glide.BitmapPixels;
import ru.ok.streamer.utils.glide.BlurTransformation;

public final class BlurVideoFrameView extends View {
    private final BitmapPool blurHolder = new BitmapPool();
    private final CrossfadeDrawable.PlaceholderListener fadeListener = this::applyBlurredFrame;
    private TextureView textureView;
    private Bitmap frameBitmap;
    private CrossfadeDrawable blurDrawable = null;
    private Paint bitmapPaint = new Paint();
    private boolean paused;
    private final int scheduleToken = UiHelper.newToken();
    private final Rect viewRect = new Rect();
    private final Rect sourceRect = new Rect();
    private final Rect destRect = new Rect();
    private final Rect blurRect = new Rect();
    /**
     * Message 0 drives a repeating cycle: handleMessage captures a frame and starts the blur, and
     * blurFrame queues the next message 3000 ms later. Callers remove queued messages before each
     * restart so triggers do not pile up.
     */
    private Handler blurHandler = new Handler() {
        private void blurFrame(Bitmap src, Bitmap dst, long start) {
            int width = blurRect.width();
            int height = blurRect.height();
            // Copies only the blurRect region of the capture, so dst must already have blurRect's
            // size, which updateBitmapSize arranges through blurHolder.setSize(w, h).
            int[] pixels = BitmapPixels.getPixels(src, blurRect);
            dst.setPixels(pixels, 0, width, 0, 0, width, height);
            BlurTransformation.blur(getContext(), dst, 25);
            sendEmptyMessageDelayed(0, 3000);
            // Running average of capture-to-blur time, kept in static fields shared by every
            // instance and used only for the debug log.
            totalTime += System.currentTimeMillis() - start;
            frameCount++;
            DebugLog.debugFormat("Average: %d", totalTime / frameCount);
            post(() -> applyBlur(dst));
        }

        private void applyBlur(Bitmap dst) {
            setBlurDrawable(dst);
        }

        @Override
        public void handleMessage(Message msg) {
            // When paused, or when frameBitmap is null because orientations match, the cycle ends
            // here without rescheduling. setPaused(false) or a newly created frame bitmap starts
            // it again.
            if (paused) return;
            if (frameBitmap == null) return;

            final long t = System.currentTimeMillis();
            textureView.getBitmap(frameBitmap);
            // blurRect is the copy of destRect that blurFrame reads off the main thread.
            blurRect.set(destRect);
            final Bitmap src = frameBitmap;
            final Bitmap dst = blurHolder.acquire();
            UiHelper.runAsync(scheduleToken, () -> blurFrame(src, dst, t), 0L);
        }
    };
    static long totalTime = 0;
    static long frameCount = 0;
    private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> updateBitmapSize();

    public BlurVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint.setColor(0x33_00_00_00);
    }

    /**
     * Releases the bitmap of the drawable that the crossfade reports back into blurHolder, so a
     * later acquire can reuse it. The cast requires that drawable to be a BitmapDrawable.
     */
    private void applyBlurredFrame(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        blurHolder.release(bitmap);
    }

    /**
     * Passing null only removes the layout listener and forgets the view; the frame bitmap and
     * queued messages are left as they are.
     */
    public void setTextureView(TextureView tv) {
        if (tv != null) {
            this.textureView = tv;
            textureView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            updateBitmapSize();
            bitmapPaint.setFilterBitmap(true);
        } else {
            if (textureView != null) {
                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                textureView = null;
            }
        }
    }

    void updateBitmapSize() {
        if (textureView == null) return;
        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0) return;
        // Frames are captured at a quarter of the texture size; for example, a 1920x1080 texture
        // gives a 480x270 bitmap.
        final int textureWidth = textureView.getWidth() / 4;
        final int textureHeight = textureView.getHeight() / 4;
        if (textureWidth == 0 || textureHeight == 0) return;
        final boolean isVideoPortraitMode = width < height;
        // A rotation of 90 or 270 degrees swaps how the texture is displayed, so the portrait test
        // compares the sides the other way round.
        final boolean isRotated = ((int) textureView.getRotation()) % 180 == 90;
        final boolean isPortraitTexture = isRotated ? (textureWidth > textureHeight) : (textureWidth < textureHeight);
        // Blur is produced only when the view and the displayed video differ in orientation.
        // Otherwise the capture bitmap is dropped, which ends the handler cycle, and the drawable
        // and pool size are cleared.
        if (isVideoPortraitMode == isPortraitTexture) {
            frameBitmap = null;
            blurDrawable = null;
            blurHolder.setSize(0, 0);
            return;
        }
        if (frameBitmap == null ||
                frameBitmap.getWidth() != textureWidth ||
                frameBitmap.getHeight() != textureHeight) {
            DebugLog.debugFormat("%d x %d", textureWidth, textureHeight);
            frameBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            // A new bitmap restarts the cycle after 3000 ms, replacing any trigger already queued.
            blurHandler.removeMessages(0);
            blurHandler.sendEmptyMessageDelayed(0, 3000);
            int w = textureWidth;
            int h = textureHeight;
            // Crops the capture to the view's aspect ratio and centres the crop. Example: a
            // 480x270 texture in a 1080x1920 view gives a view ratio of 0.5625, smaller than 1.78,
            // so w = 270*0.5625 = 151 and offsetX = (480-151)/2 = 164, giving destRect
            // 164,0,315,270.
            float viewAspectRatio = width / (float) height;
            float textureAspectRatio = w / (float) h;
            if (textureAspectRatio > viewAspectRatio) {
                w = (int) (h * viewAspectRatio);
            } else {
                h = (int) (w / viewAspectRatio);
            }
            blurHolder.setSize(w, h);
            sourceRect.set(0, 0, w, h);
            viewRect.set(0, 0, width, height);
            int offsetX = (textureWidth - w) / 2;
            int offsetY = (textureHeight - h) / 2;
            destRect.set(offsetX, offsetY, offsetX + w, offsetY + h);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (blurDrawable != null) {
            blurDrawable.draw(canvas);
        }
        // The overlay is drawn on every frame, even before any blurred image exists.
        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
    }

    private void setBlurDrawable(Bitmap bitmap) {
        // The new image crossfades over the target of the current crossfade, or over nothing for
        // the first frame, with a duration of 200.
        Drawable source = this.blurDrawable != null ? blurDrawable.getTarget() : null;
        this.blurDrawable = new CrossfadeDrawable(new BitmapDrawable(getResources(), bitmap), source, fadeListener, 200);
        this.blurDrawable.setBounds(0, 0, getWidth(), getHeight());
        // The callback together with verifyDrawable lets the crossfade's own invalidations redraw
        // this view while it animates.
        this.blurDrawable.setCallback(this);
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return blurDrawable == who || super.verifyDrawable(who);
    }

    /**
     * Pausing drops queued triggers and cancels background tasks scheduled under scheduleToken.
     * Resuming restarts the cycle after 3000 ms, but only when a TextureView is attached.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            blurHandler.removeMessages(0);
            UiHelper.cancel(scheduleToken);
        } else if (textureView != null) {
            blurHandler.removeMessages(0);
            blurHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }
}
