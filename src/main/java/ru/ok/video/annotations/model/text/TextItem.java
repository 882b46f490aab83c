/*
 * Models one piece of a text annotation: a text string, an item type (plain TEXT or a BR break)
 * and optional Dimensions. An item parcels its text, its dimensions and its type ordinal in a
 * fixed order that the parcel constructor reads back, and Dimensions parcels width then height the
 * same way.
 */
package ru.ok.video.annotations.model.text;

import android.os.Parcel;
import android.os.Parcelable;

public class TextItem implements Parcelable {
    public enum ItemType {
        TEXT,
        BR;

        /**
         * Maps an exact, case-sensitive name to a constant; null or any other name yields null
         * instead of the exception Enum.valueOf would throw.
         */
        public static ItemType fromName(String name) {
            if (name == null) return null;
            switch (name) {
                case "TEXT":
                    return TEXT;
                case "BR":
                    return BR;
                default:
                    return null;
            }
        }
    }

    public final String text;
    public final ItemType type;
    /**
     * May be null: writeParcelable and readParcelable carry a null through the parcel.
     */
    public final Dimensions link;

    public TextItem(String text, ItemType type, Dimensions link) {
        this.text = text;
        this.type = type;
        this.link = link;
    }

    /**
     * Reads text, then link, then the type ordinal, matching the order in writeToParcel.
     */
    protected TextItem(Parcel in) {
        text = in.readString();
        link = in.readParcelable(Dimensions.class.getClassLoader());
        // The type is stored by ordinal. Reordering or inserting constants changes which type an
        // ordinal reads back as, so writer and reader must share this enum order. An ordinal
        // outside the range throws, except -1, which stands for a missing type.
        int ordinal = in.readInt();
        type = ordinal == -1 ? null : ItemType.values()[ordinal];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeParcelable(link, flags);
        // A null type is written as -1, the marker the parcel constructor maps back to null.
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    public static final Parcelable.Creator<TextItem> CREATOR = new Parcelable.Creator<TextItem>() {
        public TextItem readTextItem(final Parcel in) {
            return new TextItem(in);
        }

        public TextItem[] createTextItemArray(final int size) {
            return new TextItem[size];
        }

        @Override
        public TextItem createFromParcel(final Parcel source) {
            return readTextItem(source);
        }

        @Override
        public TextItem[] newArray(final int size) {
            return createTextItemArray(size);
        }
    };

    /**
     * An immutable width and height pair, parceled as two ints, width first.
     */
    public static class Dimensions implements Parcelable {

        public final int width;
        public final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        protected Dimensions(Parcel in) {
            width = in.readInt();
            height = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(width);
            dest.writeInt(height);
        }

        /**
         * Android looks up this field by name when the pair is read back through readParcelable.
         */
        public static final Parcelable.Creator<Dimensions> CREATOR = new Parcelable.Creator<Dimensions>() {
            public Dimensions readDimensions(final Parcel in) {
                return new Dimensions(in);
            }

            public Dimensions[] createDimensionsArray(final int size) {
                return new Dimensions[size];
            }

            @Override
            public Dimensions createFromParcel(final Parcel source) {
                return readDimensions(source);
            }

            @Override
            public Dimensions[] newArray(final int size) {
                return createDimensionsArray(size);
            }
        };
    }
}
