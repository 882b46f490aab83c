package ru.ok.android.emoji.view;

/**
 * How emoji are drawn in text: their size in px (0: the default emoji size).
 */
public final class EmojiRenderOptions {
    public final int size;

    public EmojiRenderOptions(int size) {
        this.size = size;
    }
}
