/*
 * Models a styled text annotation: a list of TextItem pieces plus a TextStyle holding color,
 * gravity and size as ints. TextStyle can also be built from raw strings, each parsed with a
 * fallback (white, centered, 16) so bad input does not throw. Both classes parcel their fields in
 * a fixed order shared by the parcel constructor and writeToParcel, with TextAnnotation's written
 * after the superclass's.
 */
package ru.ok.video.annotations.model.text;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import java.util.List;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;

public class TextAnnotation extends Annotation implements Parcelable {
    public final List<TextItem> items;
    public final TextStyle style;

    public TextAnnotation(List<TextItem> items, TextStyle style) {
        super(AnnotationType.TEXT);
        this.items = items;
        this.style = style;
    }

    /**
     * The superclass consumes its part of the parcel first; then the items list and the style are
     * read in the order writeToParcel wrote them.
     */
    protected TextAnnotation(Parcel in) {
        super(in);
        items = in.createTypedArrayList(TextItem.CREATOR);
        style = in.readParcelable(TextStyle.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList pairs with createTypedArrayList in the parcel constructor, which rebuilds
        // each entry through TextItem.CREATOR.
        dest.writeTypedList(items);
        dest.writeParcelable(style, flags);
    }

    public static final Parcelable.Creator<TextAnnotation> CREATOR = new Parcelable.Creator<TextAnnotation>() {
        public TextAnnotation readTextAnnotation(final Parcel in) {
            return new TextAnnotation(in);
        }

        public TextAnnotation[] createTextAnnotationArray(final int size) {
            return new TextAnnotation[size];
        }

        @Override
        public TextAnnotation createFromParcel(final Parcel source) {
            return readTextAnnotation(source);
        }

        @Override
        public TextAnnotation[] newArray(final int size) {
            return createTextAnnotationArray(size);
        }
    };

    public static class TextStyle implements Parcelable {

        public final int color;
        public final int gravity;
        public final int size;

        public TextStyle(int color, int gravity, int size) {
            this.color = color;
            this.gravity = gravity;
            this.size = size;
        }

        protected TextStyle(Parcel in) {
            color = in.readInt();
            gravity = in.readInt();
            size = in.readInt();
        }

        /**
         * Turns raw string attributes into ints, e.g. ("FF0000", "LEFT", "14pt") gives red,
         * Gravity.LEFT and 14.
         */
        public TextStyle(String color, String gravity, String size) {
            this(parseColor(color), parseGravity(gravity), parseSize(size));
        }

        public static int parseColor(String color) {
            if (color == null) return Color.WHITE;
            int c;
            try {
                // The value is expected without a leading '#', which is added here; a string
                // Color.parseColor rejects falls back to white instead of throwing.
                c = Color.parseColor("#" + color);
            } catch (Exception e) {
                c = Color.WHITE;
            }
            return c;
        }

        public static int parseSize(String size) {
            if (size == null) return 16;
            // Strings shorter than two characters, such as "9" or "", yield 16 without being
            // parsed.
            if (size.length() < 2) return 16;
            // A trailing "pt" is stripped before parsing: "14pt" gives 14, "pt" leaves an empty
            // string and so 16, and "14px" fails parsing and gives 16.
            if (size.endsWith("pt")) {
                String valTrim = size.substring(0, size.length() - 2);
                return parseIntOrDefault(valTrim, 16);
            } else return parseIntOrDefault(size, 16);
        }

        private static int parseIntOrDefault(String value, int def) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public static int parseGravity(String gravity) {
            if (gravity == null) return Gravity.CENTER;
            // Matching is exact and case-sensitive, so "left" or any unknown value falls to
            // Gravity.CENTER.
            switch (gravity) {
                case "LEFT":
                    return Gravity.LEFT;
                case "CENTER":
                    return Gravity.CENTER;
                case "RIGHT":
                    return Gravity.RIGHT;
                default:
                    return Gravity.CENTER;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order color, gravity, size must match the reads in the parcel constructor.
            dest.writeInt(color);
            dest.writeInt(gravity);
            dest.writeInt(size);
        }

        public static final Parcelable.Creator<TextStyle> CREATOR = new Parcelable.Creator<TextStyle>() {
            public TextStyle readTextStyle(final Parcel in) {
                return new TextStyle(in);
            }

            public TextStyle[] createTextStyleArray(final int size) {
                return new TextStyle[size];
            }

            @Override
            public TextStyle createFromParcel(final Parcel source) {
                return readTextStyle(source);
            }

            @Override
            public TextStyle[] newArray(final int size) {
                return createTextStyleArray(size);
            }
        };
    }
}
