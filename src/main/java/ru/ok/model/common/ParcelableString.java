/*
 * Wraps a single string so it can travel through an Android Parcel. writeToParcel writes value
 * with writeString, and CREATOR.createFromParcel reads it back with readString through the Parcel
 * constructor, so a null value round-trips as null.
 */
package ru.ok.model.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableString implements Parcelable {

    public static final Parcelable.Creator<ParcelableString> CREATOR = new Parcelable.Creator<ParcelableString>() {

        @Override
        public ParcelableString[] newArray(int size) {
            return new ParcelableString[size];
        }

        @Override
        public ParcelableString createFromParcel(Parcel in) {
            return new ParcelableString(in);
        }

    };

    public final String value;

    public ParcelableString(String value) {
        this.value = value;
    }

    public ParcelableString(Parcel parcelIn) {
        value = parcelIn.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(value);
    }
}
