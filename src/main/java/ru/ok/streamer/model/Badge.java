/*
 * Chat badge data: the chat server, login string, online viewer count and donation support, with
 * final fields and Parcelable support. The Parcel constructor must read values in exactly the
 * order writeToParcel writes them. The two strings come first, then the viewer count, then the
 * flag.
 */
package ru.ok.streamer.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Badge implements Parcelable {
    public final String chatServer;
    public final String loginString;
    public final int onlineViewers;
    public final boolean donationsSupported;

    public Badge(String chatServer, String loginString, int onlineViewers, boolean donationsSupported) {
        this.chatServer = chatServer;
        this.loginString = loginString;
        this.onlineViewers = onlineViewers;
        this.donationsSupported = donationsSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.chatServer);
        dest.writeString(this.loginString);
        dest.writeInt(this.onlineViewers);
        // The boolean is stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(this.donationsSupported ? 1 : 0);
    }

    protected Badge(Parcel in) {
        this.chatServer = in.readString();
        this.loginString = in.readString();
        this.onlineViewers = in.readInt();
        this.donationsSupported = in.readInt() == 1;
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Badge objects, and arrays of them,
     * from a parcel.
     */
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
