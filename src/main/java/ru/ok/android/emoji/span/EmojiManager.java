/*
 * Provides one lazily created shared instance that hands text formatting to an EmojiTextFormatter
 * and drawable-callback wiring to a SpanDrawableTracker. The static load method forwards requests
 * to the static loader, which setLoader must fill before any load. It keeps each URL in
 * pendingUrls from the request until its result arrives.
 */
package ru.ok.android.emoji.span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.ok.android.emoji.view.EmojiRenderOptions;
import ru.ok.android.emoji.view.EmojiSizeListener;

public final class EmojiManager {
    private final SpanDrawableTracker spanTracker;
    public static EmojiLoader loader;
    public static boolean loadingEnabled = true;
    public static boolean cacheEnabled = true;

    private static volatile EmojiManager instance;
    private final EmojiTextFormatter renderer;
    /**
     * Backed by a ConcurrentHashMap, so adds and removes from different threads need no extra
     * locking. A URL requested twice has a single entry, removed when the first of its callbacks
     * arrives.
     */
    public final Set<String> pendingUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>(256));

    private EmojiManager() {
        spanTracker = new SpanDrawableTracker();
        renderer = new EmojiTextFormatter();
    }

    public static void setLoader(EmojiLoader loader) {
        EmojiManager.loader = loader;
    }

    public static EmojiManager getInstance() {
        if (instance == null) {
            synchronized (EmojiManager.class) {
                if (instance == null) {
                    synchronized (EmojiManager.class) {
                        instance = new EmojiManager();
                    }
                }
            }
        }
        return instance;
    }

    public CharSequence render(Context context, CharSequence text, EmojiRenderOptions options, EmojiSizeListener sizeListener) {
        return renderer.format(context, text, options, sizeListener);
    }

    public void applySpans(TextView textView, CharSequence text) {
        spanTracker.attach(textView, text);
    }

    public static void load(String url, int size, int priority, final EmojiLoader.EmojiLoadCallback callback, String tag) {
        EmojiManager.getInstance().pendingUrls.add(url);
        // The wrapper removes the URL before passing the result on, so the caller's callback
        // already sees it gone from pendingUrls.
        loader.load(url, size, priority, new EmojiLoader.EmojiLoadCallback() {
            @Override
            public void onImageLoaded(String url, int size, Drawable result) {
                EmojiManager.getInstance().pendingUrls.remove(url);
                callback.onImageLoaded(url, size, result);
            }
        }, tag);
    }
}
