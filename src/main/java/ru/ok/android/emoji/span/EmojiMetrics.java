/*
 * Derives emoji sizing values from resources and display metrics, and caches each one in a static
 * field the first time it is asked for. Later calls therefore ignore their arguments. It also
 * builds a centred, clickable EmojiView that fills its parent.
 */
package ru.ok.android.emoji.span;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.ok.android.emoji.EmojiResources;
import ru.ok.android.emoji.view.EmojiView;

public final class EmojiMetrics {

    private static int cachedPixelSize;
    private static int cachedDensityBucket;
    private static float cachedScale;

    public static int getPixelSize(final Context context) {
        // Zero marks the value as not yet read, so a dimension that itself resolves to zero is
        // read again on every call.
        if (cachedPixelSize == 0) {
            cachedPixelSize = context.getResources().getDimensionPixelSize(EmojiResources.DimenResources.EMOJI_SIZE);
        }

        return cachedPixelSize;
    }

    public static float getScale(final DisplayMetrics metrics) {
        if (cachedScale == 0) {
            // Example: a bucket of 2 on a 320 dpi display gives 2 * 320 / 160 = 4, and the next
            // line turns that into 4 * 0.20833333 ≈ 0.83.
            cachedScale = getDensityBucket(metrics) * metrics.densityDpi / 160f;
            cachedScale = cachedScale * 0.20833333f;
        }

        return cachedScale;
    }

    public static int getDensityBucket(final DisplayMetrics metrics) {
        if (cachedDensityBucket == 0) {
            if (metrics.density <= 1.5f) {
                cachedDensityBucket = 2;
            } else if (metrics.density <= 2.5f) {
                cachedDensityBucket = 2;
            } else {
                cachedDensityBucket = 1;
            }
        }
        return cachedDensityBucket;
    }

    public static EmojiView createEmojiView(final Context context) {
        final EmojiView emojiView = new EmojiView(context);
        emojiView.setScaleType(ImageView.ScaleType.CENTER);
        emojiView.setClickable(true);
        emojiView.setBackgroundResource(EmojiResources.DrawableResources.BACKGROUND);
        emojiView.setId(EmojiResources.IdResources.EMOJI_VIEW);
        emojiView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return emojiView;
    }
}
