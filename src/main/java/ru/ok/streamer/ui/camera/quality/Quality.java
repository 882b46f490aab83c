/*
 * Lists stream quality levels from the tallest picture height down to the disconnected state, each
 * with a display string resource. fromPicHeight maps any height to the nearest level at or above
 * it.
 */
package ru.ok.streamer.ui.camera.quality;

import ru.ok.live.R;

public enum Quality {
    Q_FULL_HD(1080, R.string.quality_fullhd),
    Q_HD     (720, R.string.quality_hd),
    Q_640P   (640, R.string.quality_640p),
    Q_480P   (480, R.string.quality_480p),
    Q_320P   (320, R.string.quality_320p),
    Q_DOWN   (0, R.string.quality_disconnected),
    ;

    private final int picHeight;
    private final int stringResId;

    Quality(int picHeight, int stringResId) {
        this.picHeight = picHeight;
        this.stringResId = stringResId;
    }

    /**
     * Walks the levels in declared descending order, returning an exact match or the level just
     * above the first smaller one. So 700 gives Q_HD, 1200 gives Q_FULL_HD, 100 gives Q_320P, and
     * 0 or a negative height gives Q_DOWN.
     */
    static Quality fromPicHeight(int height) {
        Quality upper = Quality.Q_FULL_HD;
        for (Quality q : Quality.values()) {
            if (height == q.picHeight) return q;
            if (height > q.picHeight) return upper;
            upper = q;
        }
        return Q_DOWN;
    }

    public int getStringResId() {
        return stringResId;
    }
}
