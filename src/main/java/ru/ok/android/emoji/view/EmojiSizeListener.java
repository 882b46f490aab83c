package ru.ok.android.emoji.view;

/**
 * Told when an emoji image turns out bigger than the placeholder it replaced.
 */
public interface EmojiSizeListener {
    boolean shouldResize();

    void onSizeChanged(int width, int height);
}
