package ru.ok.streamer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable badge. The field order in writeToParcel and Badge(Parcel) must match exactly.
 */
public final class Badge implements Parcelable {
    public final String name;
    public final String url;
    public final int count;
    public final boolean enabled;

    public Badge(String name, String url, int count, boolean enabled) {
        this.name = name;
        this.url = url;
        this.count = count;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeInt(this.count);
        // The boolean is stored as an int. Only 1 reads back as true.
        dest.writeInt(this.enabled ? 1 : 0);
    }

    protected Badge(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        this.count = in.readInt();
        this.enabled = in.readInt() == 1;
    }

    public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel source) {
            return new Badge(source);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
