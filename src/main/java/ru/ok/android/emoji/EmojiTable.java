package ru.ok.android.emoji;

import java.util.HashMap;
import java.util.Map;

/**
 * The emoji drawn from the sprite pages, by code point: each takes the next cell, 256 cells a page
 * (16 x 16), in the order of the ranges below.
 */
public final class EmojiTable {

    /** Code point ranges (first, last) of the emoji on the sprite pages, in cell order. */
    static final int[][] RANGES = {
            {0x1F600, 0x1F64F}, // faces
            {0x1F300, 0x1F5FF}, // symbols and pictographs
            {0x1F680, 0x1F6FF}, // transport and map
            {0x1F900, 0x1F9FF}, // supplemental symbols and pictographs
            {0x2600, 0x26FF},   // miscellaneous symbols
    };

    static final int CELLS_PER_PAGE = 256;
    static final int PAGES = 6;

    public static final Map<Long, EmojiSpriteRegion> spriteRegions = new HashMap<>();

    static {
        int cell = 0;
        for (int[] range : RANGES) {
            for (int code = range[0]; code <= range[1] && cell < PAGES * CELLS_PER_PAGE; code++, cell++) {
                spriteRegions.put((long) code, new EmojiSpriteRegion(cell / CELLS_PER_PAGE, cell % CELLS_PER_PAGE));
            }
        }
    }

    private EmojiTable() {
    }

    public static boolean isEmoji(int codePoint) {
        return spriteRegions.containsKey((long) codePoint);
    }
}
