/*
 * Pairs a PhotoSize with a string label and makes the pair parcelable. The size travels as its
 * enum ordinal, with -1 standing for null, and the private Parcel constructor maps it back through
 * PhotoSize.values().
 */
package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoInfo implements Parcelable {

    public final PhotoSize type;
    public final String label;

    public PhotoInfo(PhotoSize type, String label) {
        this.type = type;
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because the ordinal is written, reordering or inserting PhotoSize constants changes what
        // an already written parcel decodes to.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(label);
    }

    private PhotoInfo(Parcel src) {
        int t = src.readInt();
        type = t == -1 ? null : PhotoSize.values()[t];
        label = src.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoInfo photoInfo = (PhotoInfo) o;

        // Enum constants are singletons, so reference comparison is exact and also covers null.
        if (type != photoInfo.type) return false;
        return label != null ? label.equals(photoInfo.label) : photoInfo.label == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
