package ru.ok.streamer.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Gift implements Parcelable {
    public final String type;
    public final String author;
    public final Badge badge;
    public final int amount;
    public final String message;

    public Gift(String type, String author, Badge badge, int amount, String message) {
        this.type = type;
        this.author = author;
        this.badge = badge;
        this.amount = amount;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.author);
        // The badge is written as a nested Parcelable and may be null. Reading it back needs
        // Badge's class loader.
        dest.writeParcelable(this.badge, flags);
        dest.writeInt(this.amount);
        dest.writeString(this.message);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side corrupts
     * every field after the change.
     */
    protected Gift(Parcel in) {
        this.type = in.readString();
        this.author = in.readString();
        this.badge = in.readParcelable(Badge.class.getClassLoader());
        this.amount = in.readInt();
        this.message = in.readString();
    }

    public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel source) {
            return new Gift(source);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
