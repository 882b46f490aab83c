/*
 * Re-exports the styleable attribute arrays of two custom widgets, and their index constants, from
 * the app's R class under one nested holder, so widget code reads the aspect-ratio and max-size
 * attributes through Styles.WidgetStyleables.
 */
package shared.ui;

import ru.ok.live.R;

/**
 * The styleables of the app's custom widgets.
 */
public final class Styles {

    private Styles() {
    }

    /**
     * Each index constant belongs to the array named by its prefix and is meant for lookups in a
     * TypedArray obtained with that array.
     */
    public static final class WidgetStyleables {
        public static final int[] ImageAspectRatioView = R.styleable.ImageAspectRatioView;
        public static final int ImageAspectRatioView_aspectRatio = R.styleable.ImageAspectRatioView_aspectRatio;
        public static final int ImageAspectRatioView_matchWidth = R.styleable.ImageAspectRatioView_matchWidth;
        public static final int[] LinearMaxWidthLayout = R.styleable.LinearMaxWidthLayout;
        public static final int LinearMaxWidthLayout_maxWidth = R.styleable.LinearMaxWidthLayout_maxWidth;
        public static final int LinearMaxWidthLayout_maxHeight = R.styleable.LinearMaxWidthLayout_maxHeight;
    }
}
