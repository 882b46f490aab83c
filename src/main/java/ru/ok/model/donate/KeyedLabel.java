/*
 * Parcelable pair of a long id and a string label. writeToParcel writes the id and then the label,
 * and the private Parcel constructor reads them in that order. CREATOR is how the framework
 * reaches that constructor.
 */
package ru.ok.model.donate;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyedLabel implements Parcelable {
    public final long id;
    public final String label;

    public KeyedLabel(long id, String label) {
        this.id = id;
        this.label = label;
    }

    private KeyedLabel(Parcel parcel) {
        this.id = parcel.readLong();
        this.label = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.label);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<KeyedLabel> CREATOR = new Creator<KeyedLabel>() {
        public KeyedLabel createFromParcel(Parcel source) {
            return new KeyedLabel(source);
        }

        public KeyedLabel[] newArray(int size) {
            return new KeyedLabel[size];
        }
    };
}
