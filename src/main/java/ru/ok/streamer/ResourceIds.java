package ru.ok.streamer;

import ru.ok.live.R;

/**
 * Attribute sets the custom views read from their XML; each is the view's styleable in R, so the
 * indexes the views use follow the order of the attrs there.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StyleableIds {
        /** CompatTextView: 0 bottom, 1 left, 2 right, 3 top drawable. */
        public static final int[] CompatTextView = R.styleable.CompatTextView;
        /** ProfileView: 0 name text appearance, 1 name top margin, 2 name colour. */
        public static final int[] ProfileView = R.styleable.ProfileView;
        /** VideoControlsView: 0 the comments layout. */
        public static final int[] VideoControlsView = R.styleable.VideoControlsView;
    }

    public static final class styleable {
        /** 0 colour, 1 duration, 2 radius, 3 amount, 4 scale, 5 stroke width, 6 type. */
        public static final int[] RippleBackground = R.styleable.RippleBackground;
    }
}
