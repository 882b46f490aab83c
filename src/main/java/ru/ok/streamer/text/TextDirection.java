/*
 * Detects text that starts with a right-to-left character and wraps it in Unicode direction marks
 * so it displays correctly among left-to-right text.
 */
package ru.ok.streamer.text;

import android.text.TextUtils;

public class TextDirection {

    /**
     * Looks only at the first character; null or empty text counts as left-to-right.
     */
    public static boolean isRtl(String text) {
        if (TextUtils.isEmpty(text)) return false;
        char ch = text.charAt(0);
        return ch >= 0x0590 && ch <= 0x06FF;
    }

    public static String wrapRtl(String text) {
        if (isRtl(text)) {
            // Wraps the text in a left-to-right mark and a right-to-left mark in front and a
            // left-to-right mark behind; text that isRtl rejects is returned unchanged.
            text = "\u200E\u200F" + text + "\u200E";
        }
        return text;
    }
}
