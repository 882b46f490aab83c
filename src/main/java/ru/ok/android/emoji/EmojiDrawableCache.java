/*
 * Hands out emoji drawables cut from sprite page bitmaps and caches them weakly by code, either
 * per requested pixel size or per drawable type. On a cache miss it builds a drawable around the
 * page bitmap if one is in memory. If not, it builds the drawable without a bitmap, parks it under
 * its page, queues the page and submits itself to EmojiManager.loader. run() then drains that
 * queue, decodes each page under a per-page lock and posts setBitmap to the drawables waiting on
 * that page. pendingDrawables is shared between the calling thread and the loader and is guarded
 * by its own monitor.
 */
package ru.ok.android.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import ru.ok.android.emoji.cache.EmojiExecutors;
import ru.ok.android.emoji.span.EmojiManager;
import ru.ok.android.emoji.span.EmojiMetrics;
import ru.ok.android.emoji.view.EmojiDrawable;

/**
 * Implements Runnable so the cache itself is the background decode task handed to the loader.
 */
public final class EmojiDrawableCache implements Runnable {
    private static final String TAG = "b";

    private static EmojiDrawableCache instance;

    private final Context context;
    /**
     * One slot per sprite page, matching the six resources in getPageResId; a null slot and a
     * cleared holder both mean the page must be decoded again.
     */
    private final BitmapHolder<Bitmap>[] pageBitmaps = new BitmapHolder[6];
    /**
     * A page can be queued several times before it is decoded; a later pass finds the bitmap
     * already in its slot and only notifies the drawables still waiting.
     */
    private final LinkedBlockingQueue<Integer> pendingPages = new LinkedBlockingQueue<>();
    /**
     * Drawables created without a bitmap, keyed by page; guarded by synchronizing on the array,
     * since createDrawable fills it and run() drains it.
     */
    private final SparseArray<List<EmojiDrawable>> pendingDrawables = new SparseArray<>();

    /**
     * Keyed by requested size, then by emoji code; the weak references let drawables no longer in
     * use be collected.
     */
    private final LongSparseArray<Map<Long, WeakReference<EmojiDrawable>>> scaledDrawableCache = new LongSparseArray<>();
    /**
     * Indexed by DrawableType ordinal and filled lazily. It serves requests with size 0.
     */
    private final Map<Long, WeakReference<EmojiDrawable>>[] typeDrawableCache = new Map[DrawableType.values().length];

    /**
     * One monitor per page, handed out by getPageLock.
     */
    private final SparseArray<Object> pageLocks = new SparseArray<>();

    public EmojiDrawableCache(Context context) {
        this.context = context;
    }

    /**
     * Stores the application context, so the shared instance does not hold on to the caller's
     * context.
     */
    public static EmojiDrawableCache getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiDrawableCache(context.getApplicationContext());
        }
        return instance;
    }

    public EmojiDrawable getDrawable(long code, DrawableType type) {
        return getDrawable(code, type, 0);
    }

    /**
     * Returns null for a code with no sprite region. For example, size 48 uses the map for 48
     * whatever the type, while size 0 with PREVIEW uses typeDrawableCache[PREVIEW.ordinal()].
     */
    public EmojiDrawable getDrawable(long code, DrawableType type, int size) {
        final EmojiSpriteRegion spriteRegion = EmojiTable.spriteRegions.get(code);
        if (spriteRegion == null) {
            Log.w(TAG, "Incorrect code passed");
            return null;
        }
        // Drawables with an explicit size are cached per size, the rest per type
        Map<Long, WeakReference<EmojiDrawable>> drawableCache;
        if (size != 0) {
            drawableCache = scaledDrawableCache.get(size);
            if (drawableCache == null) {
                drawableCache = new HashMap<>();
                scaledDrawableCache.put(size, drawableCache);
            }
        } else {
            drawableCache = typeDrawableCache[type.ordinal()];
            if (drawableCache == null) {
                drawableCache = new HashMap<>();
                typeDrawableCache[type.ordinal()] = drawableCache;
            }
        }

        WeakReference<EmojiDrawable> drawableRef = drawableCache.get(code);
        // A reference cleared by the garbage collector counts as a miss and the drawable is
        // rebuilt.
        EmojiDrawable drawable = drawableRef == null ? null : drawableRef.get();
        if (drawable != null) {
            return drawable;
        }

        Log.d(TAG, "Create new drawable: " + code + " for type " + type);
        drawable = createDrawable(spriteRegion, type.additionalScale, size);
        drawableCache.put(code, new WeakReference<>(drawable));

        return drawable;
    }

    private EmojiDrawable createDrawable(EmojiSpriteRegion spriteRegion, float additionalScale, int size) {
        if (spriteRegion == null) {
            return null;
        }

        final int page = spriteRegion.pageIndex;
        BitmapHolder<Bitmap> bitmapHolder = pageBitmaps[page];
        final Bitmap bitmap = bitmapHolder == null ? null : bitmapHolder.get();

        EmojiDrawable drawable;
        // Size 0 scales by the type's additionalScale; an explicit size ignores the scale, so both
        // types share one cached drawable per size.
        if (size == 0) {
            drawable = new EmojiDrawable(context, bitmap, spriteRegion.getRect(context), additionalScale);
        } else {
            drawable = new EmojiDrawable(bitmap, spriteRegion.getRect(context), size);
        }

        if (bitmap == null) {
            // The page bitmap is decoded in the background; the drawable gets it once ready
            synchronized (pendingDrawables) {
                List<EmojiDrawable> drawables = pendingDrawables.get(page);
                if (drawables == null) {
                    drawables = new ArrayList<>();
                    pendingDrawables.put(page, drawables);
                }
                // The drawable is registered before its page is queued, so by the time run() takes
                // the page the drawable is already in the list it drains.
                drawables.add(drawable);
            }

            Log.d(TAG, "Bitmap not in memory: " + page);
            pendingPages.offer(page);
            EmojiManager.loader.submit(this, true);
        }

        return drawable;
    }

    @Override
    public void run() {
        // Keeps polling until the shared queue is empty, so one submitted run can handle pages
        // queued by several misses.
        while (!pendingPages.isEmpty()) {
            Integer page = pendingPages.poll();
            if (page == null) {
                Log.d(TAG, "No pending page found");
                return;
            }

            // The page lock keeps two concurrent runs from decoding the same page twice.
            synchronized (getPageLock(page)) {
                Log.d(TAG, "Process page: " + page);
                BitmapHolder<Bitmap> bitmapHolder = pageBitmaps[page];
                Bitmap bitmap = bitmapHolder == null ? null : bitmapHolder.get();
                if (bitmap == null) {
                    Log.d(TAG, "Decode bitmap: " + page);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 uses 2 bytes per pixel instead of 4 for ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    // Downsamples by the density bucket, the same divisor getRect applies to the
                    // 96-pixel cells, so the rects fit the decoded bitmap.
                    options.inSampleSize = EmojiMetrics.getDensityBucket(context.getResources().getDisplayMetrics());
                    bitmap = BitmapFactory.decodeResource(context.getResources(), getPageResId(page), options);
                    // If decoding fails, the slot stays empty and the page's drawables keep
                    // waiting in pendingDrawables.
                    if (bitmap != null) {
                        pageBitmaps[page] = wrapBitmap(bitmap);
                    }
                }

                if (bitmap != null) {
                    List<EmojiDrawable> drawables;
                    // The list is read and removed under one lock so each drawable is handed a
                    // bitmap once.
                    synchronized (pendingDrawables) {
                        drawables = pendingDrawables.get(page);
                        pendingDrawables.remove(page);
                    }
                    if (drawables != null) {
                        Log.d(TAG, "Notify drawables: " + drawables.size());

                        final Bitmap b = bitmap;
                        // setBitmap is handed to EmojiExecutors.post rather than called on the
                        // loader thread.
                        EmojiExecutors.post(new Runnable() {
                            @Override
                            public void run() {
                                for (EmojiDrawable drawable : drawables) {
                                    drawable.setBitmap(b);
                                }
                            }
                        });
                    }
                }
            }
            Log.d(TAG, "Done");
        }
    }

    /**
     * Synchronized on the cache so two threads asking for the same page get the same lock object.
     */
    private synchronized Object getPageLock(Integer page) {
        Object lock = pageLocks.get(page);
        if (lock == null) {
            lock = new Object();
            pageLocks.put(page, lock);
        }
        return lock;
    }

    private static int getPageResId(int pageIndex) {
        switch (pageIndex) {
            case 0:
                return EmojiResources.DrawableResources.page0;
            case 1:
                return EmojiResources.DrawableResources.page1;
            case 2:
                return EmojiResources.DrawableResources.page2;
            case 3:
                return EmojiResources.DrawableResources.page3;
            case 4:
                return EmojiResources.DrawableResources.page4;
            case 5:
                return EmojiResources.DrawableResources.page5;
            default:
                throw new IllegalArgumentException("Page: " + pageIndex);
        }
    }

    private BitmapHolder<Bitmap> wrapBitmap(Bitmap bitmap) {
        // Weak when loadingEnabled, so a page can be freed and decoded again on demand; otherwise
        // it stays for the cache's lifetime.
        return EmojiManager.loadingEnabled ? new WeakBitmapHolder<>(bitmap) : new StrongBitmapHolder<>(bitmap);
    }

    public enum DrawableType {
        PREVIEW(1.5f),
        TEXT(1.0f);

        final float additionalScale;

        DrawableType(float additionalScale) {
            this.additionalScale = additionalScale;
        }
    }

    interface BitmapHolder<T> {
        T get();
    }

    static class WeakBitmapHolder<T> implements BitmapHolder<T> {
        final WeakReference<T> bitmapRef;

        WeakBitmapHolder(T bitmap) {
            this.bitmapRef = new WeakReference<>(bitmap);
        }

        @Override
        public T get() {
            return bitmapRef.get();
        }
    }

    static class StrongBitmapHolder<T> implements BitmapHolder<T> {
        final T bitmap;

        StrongBitmapHolder(T bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public T get() {
            return bitmap;
        }
    }
}
