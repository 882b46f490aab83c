/*
 * Helpers for video requests and display. They pick a thumbnail width from a fixed ladder and
 * append it to a URL, build field strings from VideoListField, and run two checks on a Stream's
 * owner and live info.
 */
package ru.ok.a.p.video;

import android.text.TextUtils;

import ru.ok.api.video.model.Stream;
import ru.ok.api.util.fields.FieldsBuilder;

public final class VideoUtils {
    /**
     * WIDTHS and HEIGHTS are parallel arrays: each height is the width times 9/16, so index i
     * describes one 16:9 size.
     */
    private static int[] WIDTHS = {240, 320, 480, 720, 960, 1280};
    private static int[] HEIGHTS = {135, 180, 270, 405, 540, 720};

    public static String thumbnailUrl(String baseUrl, int width, boolean byHeight) {
        if (HEIGHTS.length != WIDTHS.length) throw new AssertionError();
        // Returns the first ladder width whose width, or height when byHeight is set, is at least
        // the request. For example, 300 by height stops at height 405 and returns w_720, while 300
        // by width returns w_320. Anything above the top step falls back to 1280.
        for (int i = 0, len = HEIGHTS.length; i < len; i++) {
            if (byHeight) {
                if (width <= HEIGHTS[i]) {
                    return withWidth(baseUrl, WIDTHS[i]);
                }
            } else {
                if (width <= WIDTHS[i]) {
                    return withWidth(baseUrl, WIDTHS[i]);
                }
            }
        }
        return withWidth(baseUrl, WIDTHS[WIDTHS.length - 1]);
    }

    private static String withWidth(String baseUrl, int requiredWidth) {
        return baseUrl + "&fn=w_" + requiredWidth;
    }

    public static String allFields(boolean includeBaseThumbnails) {
        FieldsBuilder b = new FieldsBuilder();
        for (VideoListField f : VideoListField.values()) {
            if (includeBaseThumbnails) {
                if (f == VideoListField.THUMBNAIL || f == VideoListField.THUMBNAIL_BIG || f == VideoListField.THUMBNAIL_HIGH ||
                        f == VideoListField.THUMBNAIL_HD || f == VideoListField.THUMBNAIL_SMALL) {
                    continue;
                }
            } else {
                if (f == VideoListField.THUMBNAIL_BASE) {
                    continue;
                }
            }
            b.add(f);
        }
        return b.build();
    }

    public static String fieldsOf(VideoListField[] fields) {
        FieldsBuilder b = new FieldsBuilder();
        b.add(fields);
        return b.build();
    }

    public static boolean hasOwnerAvatar(Stream vi) {
        return vi.owner != null && vi.owner.lastName != null;
    }

    public static boolean hasDescription(Stream vi) {
        return vi.liveInfo != null && !TextUtils.isEmpty(vi.liveInfo.loginString);
    }
}
