package app.res;

import ru.ok.live.R;

/**
 * Colour resource ids the dividers use.
 */
public final class Colors {

    private Colors() {
    }

    public static final int color_feed_dividers = R.color.color_feed_dividers;
    public static final int color_feed_dividers_2 = R.color.color_feed_dividers_2;
}
