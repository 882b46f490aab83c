package ru.ok.video.sharing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ShareInfo implements Parcelable {
    public final String id;
    public final String type;
    public final List<String> tags;
    public final VideoInfo info;

    public ShareInfo(String id, String type, List<String> tags, VideoInfo info) {
        this.id = id;
        this.type = type;
        // Stored as given, not copied; after unparceling it is a fresh mutable ArrayList instead.
        this.tags = tags;
        this.info = info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeStringList(this.tags);
        dest.writeParcelable(this.info, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ShareInfo(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        // The capacity of 10 is only an initial size; readStringList fills the list with however
        // many strings were written.
        this.tags = new ArrayList<>(10);
        in.readStringList(this.tags);
        // The class loader lets the nested VideoInfo be recreated.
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
