/*
 * A title/subtitle pair with a mutable checked flag that can be written to and rebuilt from an
 * Android Parcel; writeToParcel and the Parcel constructor must keep the same field order.
 */
package ru.ok.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPairItem implements Parcelable {

    public final String title;
    public final String subtitle;
    public boolean checked;

    public StringPairItem(String title, String subtitle, boolean checked) {
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
    }


    // ------------------- Parcelable -------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        // The boolean is stored as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    protected StringPairItem(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.checked = in.readByte() != 0;
    }

    /**
     * Used by the Android framework to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<StringPairItem> CREATOR = new Creator<StringPairItem>() {
        @Override
        public StringPairItem createFromParcel(Parcel source) {
            return new StringPairItem(source);
        }

        @Override
        public StringPairItem[] newArray(int size) {
            return new StringPairItem[size];
        }
    };
}
