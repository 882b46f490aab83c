package ru.ok.android.emoji.span;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import ru.ok.android.emoji.EmojiDrawableCache;
import ru.ok.android.emoji.EmojiTable;
import ru.ok.android.emoji.view.EmojiDrawable;
import ru.ok.android.emoji.view.EmojiRenderOptions;
import ru.ok.android.emoji.view.EmojiSizeListener;

/**
 * Puts an emoji image over every emoji of a text: each code point of {@link EmojiTable} (with the
 * emoji variation selector U+FE0F after it, if any) gets an ImageSpan of its sprite drawable. The
 * characters stay, so copying the text keeps the emoji.
 */
public final class EmojiTextFormatter {

    static final int VARIATION_SELECTOR = 0xFE0F;

    /** The text unchanged when it has no emoji, else a spanned copy. */
    public CharSequence format(Context context, CharSequence text, EmojiRenderOptions options, EmojiSizeListener sizeListener) {
        if (text == null || text.length() == 0) {
            return text;
        }
        int size = options != null ? options.size : 0;
        SpannableStringBuilder result = null;
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            int end = i + Character.charCount(codePoint);
            if (EmojiTable.isEmoji(codePoint)) {
                if (end < text.length() && text.charAt(end) == VARIATION_SELECTOR) {
                    end++;
                }
                EmojiDrawable drawable = EmojiDrawableCache.getInstance(context)
                        .getDrawable(codePoint, EmojiDrawableCache.DrawableType.TEXT, size);
                if (drawable != null) {
                    if (result == null) {
                        result = new SpannableStringBuilder(text);
                    }
                    result.setSpan(new ImageSpan(drawable), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            i = end;
        }
        return result != null ? result : text;
    }
}
