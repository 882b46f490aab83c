/*
 * Groups the emoji code's resource ids into nested holders of int constants: sprite pages and
 * placeholder drawables, the emoji size dimensions and the emoji view id. Each field holds an R
 * id, not a bitmap or a pixel size.
 */
package ru.ok.android.emoji;

import ru.ok.live.R;

/**
 * The app resources the emoji code draws with.
 */
public final class EmojiResources {

    /**
     * Holds only constants and is never instantiated.
     */
    private EmojiResources() {
    }

    public static final class DrawableResources {
        /** Sprite pages: 16 x 16 cells of 96 px each (see EmojiSpriteRegion). */
        public static final int page0 = R.drawable.emoji_page_0;
        /**
         * Six pages, page0 to page5, match the six pages (cell / 256 gives 0 to 5) that EmojiTable
         * fills.
         */
        public static final int page1 = R.drawable.emoji_page_1;
        public static final int page2 = R.drawable.emoji_page_2;
        public static final int page3 = R.drawable.emoji_page_3;
        public static final int page4 = R.drawable.emoji_page_4;
        public static final int page5 = R.drawable.emoji_page_5;
        public static final int BACKGROUND = R.drawable.emoji_background;
        public static final int PLACEHOLDER = R.drawable.emoji_placeholder;
        public static final int PLACEHOLDER_WIDE = R.drawable.emoji_placeholder_wide;
    }

    public static final class DimenResources {
        /**
         * These are dimension ids; the pixel value is read from the resources and so follows the
         * screen density.
         */
        public static final int EMOJI_SIZE = R.dimen.emoji_size;
        public static final int SMALL_WIDTH = R.dimen.emoji_small_width;
    }

    public static final class IdResources {
        public static final int EMOJI_VIEW = R.id.emoji_view;
    }
}
