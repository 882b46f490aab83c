/*
 * Bundles an id, a stream key, a list of stream server strings and a VideoInfo, and carries them
 * through an Android Parcel. writeToParcel and the private constructor keep the same order: two
 * strings, then the string list, then the nested VideoInfo as a Parcelable. CREATOR is the only
 * way to rebuild an instance from a parcel.
 */
package ru.ok.video.sharing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ShareInfo implements Parcelable {
    public final String id;
    public final String streamKey;
    public final List<String> streamServers;
    public final VideoInfo info;

    public ShareInfo(String id, String streamKey, List<String> streamServers, VideoInfo info) {
        this.id = id;
        this.streamKey = streamKey;
        // The list is stored as passed and is not wrapped, so later changes by the caller remain
        // visible here.
        this.streamServers = streamServers;
        this.info = info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.streamKey);
        dest.writeStringList(this.streamServers);
        dest.writeParcelable(this.info, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ShareInfo(Parcel in) {
        this.id = in.readString();
        this.streamKey = in.readString();
        // readStringList fills a list that already exists, so one must be created first; 10 is
        // only an initial capacity.
        this.streamServers = new ArrayList<>(10);
        in.readStringList(this.streamServers);
        // Passing VideoInfo's class loader lets readParcelable resolve VideoInfo.CREATOR for the
        // nested object.
        this.info = in.readParcelable(VideoInfo.class.getClassLoader());
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}
