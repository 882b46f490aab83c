/*
 * Shows a placeholder for an emoji image fetched by URL, then swaps in the loaded drawable.
 * Construction picks a placeholder, sizes the bounds to it and starts the request through
 * EmojiManager.load, with this object as the callback. onImageLoaded stores the result and fixes
 * the size. On an executor it then sets the bounds, may notify the size listener, and either
 * redraws at once or fades the image in. setCallbackAll keeps the outer and the loaded drawable
 * reporting to the same callback.
 */
package ru.ok.android.emoji.span;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import ru.ok.android.emoji.EmojiResources;
import ru.ok.android.emoji.cache.EmojiExecutors;
import ru.ok.android.emoji.view.EmojiSizeListener;

public final class WebImageDrawable extends Drawable implements EmojiLoader.EmojiLoadCallback {
    public int width;
    public int height;
    private final String url;
    private Drawable placeholder;
    private Drawable loadedDrawable;
    private long startTime;
    /**
     * Pixel size from the SMALL_WIDTH dimension, used to choose the placeholder and as the side
     * length of a loaded image narrower than 192.
     */
    private int smallWidth;
    private EmojiSizeListener sizeListener;

    private ValueAnimator.AnimatorUpdateListener alphaListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            loadedDrawable.setAlpha((Integer) animation.getAnimatedValue());
            invalidateSelf();
        }
    };

    public WebImageDrawable(Context context, String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
        smallWidth = context.getResources().getDimensionPixelSize(EmojiResources.DimenResources.SMALL_WIDTH);
        // A width above smallWidth selects the wide placeholder; the listener constructor passes
        // 0, so it always gets the regular one.
        placeholder = pickPlaceholder(context, width, smallWidth);
        setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());
        startLoad();
    }

    public WebImageDrawable(Context context, String url, EmojiSizeListener sizeListener) {
        // Width and height start at 0, so the request asks for size 0 and onImageLoaded picks the
        // final size.
        this(context, url, 0, 0);
        this.sizeListener = sizeListener;
    }

    private void startLoad() {
        startTime = System.currentTimeMillis();
        EmojiManager.load(url, width, -10, this, "WebImageDrawable");
    }

    private static Drawable pickPlaceholder(Context context, int width, int smallWidth) {
        return context.getResources().getDrawable(
                width > smallWidth ? EmojiResources.DrawableResources.PLACEHOLDER_WIDE : EmojiResources.DrawableResources.PLACEHOLDER);
    }

    @Override
    public void draw(Canvas canvas) {
        final Drawable loadedDrawable = this.loadedDrawable;
        if (loadedDrawable != null) {
            loadedDrawable.draw(canvas);
        } else if (placeholder != null) {
            placeholder.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (loadedDrawable != null) {
            loadedDrawable.setAlpha(alpha);
        }
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
    
    public void setCallbackAll(Drawable.Callback callback) {
        setCallback(callback);

        final Drawable loadedDrawable = this.loadedDrawable;
        if (loadedDrawable != null) {
            loadedDrawable.setCallback(callback);
        }
    }

    public void retry() {
        // A null result leaves loadedDrawable null, so the load can be retried; once an image has
        // arrived, retry does nothing.
        if (loadedDrawable == null) {
            startLoad();
        }
    }

    @Override
    public void onImageLoaded(String url, final int size, Drawable drawable) {
        loadedDrawable = drawable;
        if (drawable != null) {
            final boolean widerThanSquare = drawable.getIntrinsicWidth() >= 192;
            // Example: with size 0, a 256-pixel-wide image gets 192 for both sides, while a
            // 64-pixel-wide one gets smallWidth for both.
            if (size == 0) {
                height = width = widerThanSquare ? 192 : smallWidth;
            }
            placeholder = null;
            // Passes on whatever callback this drawable holds, so invalidations from the loaded
            // image reach the same views.
            loadedDrawable.setCallback(getCallback());
            EmojiExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    loadedDrawable.setBounds(0, 0, width, height);
                    setBounds(0, 0, width, height);

                    // The listener hears of a resize only for an image at least 192 wide, and only
                    // if shouldResize agrees.
                    if (sizeListener != null && widerThanSquare && sizeListener.shouldResize()) {
                        sizeListener.onSizeChanged(width, height);
                    }

                    long dt = System.currentTimeMillis() - startTime;
                    // Images that arrive more than 150 ms after the request fade in; quicker ones
                    // appear at once.
                    if (dt > 150) {
                        startFadeIn();
                    } else {
                        invalidateSelf();
                    }
                }
            });
        }
    }

    private void startFadeIn() {
        // Alpha runs from 0 to 255 over 300 ms, and alphaListener redraws on each step.
        ValueAnimator va = ValueAnimator.ofInt(0, 255).setDuration(300);
        va.addUpdateListener(alphaListener);
        va.start();
    }
}
