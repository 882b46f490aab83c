/*
 * Data about a video: the video and owner ids, its Badge, total views and chat archive URL, with
 * final fields and Parcelable support. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them. The badge is nested as its own Parcelable, so Badge's format is
 * embedded in Gift's.
 */
package ru.ok.streamer.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Gift implements Parcelable {
    public final String videoId;
    public final String ownerId;
    public final Badge badge;
    public final int totalViews;
    public final String chatArchiveUrl;

    public Gift(String videoId, String ownerId, Badge badge, int totalViews, String chatArchiveUrl) {
        this.videoId = videoId;
        this.ownerId = ownerId;
        this.badge = badge;
        this.totalViews = totalViews;
        this.chatArchiveUrl = chatArchiveUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoId);
        dest.writeString(this.ownerId);
        // writeParcelable records the Badge class name, and passing Badge's class loader below
        // lets readParcelable find Badge.CREATOR; a null badge is written and read back as null.
        dest.writeParcelable(this.badge, flags);
        dest.writeInt(this.totalViews);
        dest.writeString(this.chatArchiveUrl);
    }

    protected Gift(Parcel in) {
        this.videoId = in.readString();
        this.ownerId = in.readString();
        this.badge = in.readParcelable(Badge.class.getClassLoader());
        this.totalViews = in.readInt();
        this.chatArchiveUrl = in.readString();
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
