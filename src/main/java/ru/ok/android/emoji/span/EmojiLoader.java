package ru.ok.android.emoji.span;

import android.graphics.drawable.Drawable;

/**
 * What the app supplies to load emoji assets (see MainApplication): where tasks run, how web
 * images load and how loaded drawables are converted for text.
 */
public abstract class EmojiLoader {

    public interface EmojiLoadCallback {
        /** result is null when the image could not be loaded. */
        void onImageLoaded(String url, int size, Drawable result);
    }

    /** Runs a task off the main thread; isQuery marks local work (decoding) rather than network. */
    public abstract void runTask(Runnable r, boolean isQuery);

    public abstract void loadImage(String uri, int width, int height, EmojiLoadCallback callback, String originUrl);

    /** A drawable fit for text in place of the loaded one, or null to keep the loaded one. */
    public abstract Drawable convertDrawable(Drawable drawable);

    public abstract void logEvent(String event, String... args);

    public void submit(Runnable r, boolean isQuery) {
        runTask(r, isQuery);
    }

    /**
     * Loads the image at url (size in px, 0 for its own size) and reports it, converted by
     * convertDrawable, to the callback. The tag names the caller in the log.
     */
    public void load(String url, int size, int priority, EmojiLoadCallback callback, String tag) {
        logEvent("emoji_load", tag, String.valueOf(priority));
        loadImage(url, size, size, (loadedUrl, loadedSize, result) -> {
            Drawable converted = result == null ? null : convertDrawable(result);
            callback.onImageLoaded(loadedUrl, loadedSize, converted != null ? converted : result);
        }, url);
    }
}
