package ru.ok.video.sharing;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoUrl implements Parcelable {
    private final String url;
    private final long bitrate;
    private final boolean transparent;

    public VideoUrl(String url, long bitrate, boolean transparent) {
        this.url = url;
        this.bitrate = bitrate;
        this.transparent = transparent;
    }

    public String getUrl() {
        return url;
    }

    public long getBitrate() {
        return bitrate;
    }

    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeLong(this.bitrate);
        // transparent travels as an int, 1 or 0; the reader treats any positive value as true.
        dest.writeInt(this.transparent ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads url, bitrate and transparent in the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    private VideoUrl(Parcel in) {
        this.url = in.readString();
        this.bitrate = in.readLong();
        this.transparent = in.readInt() > 0;
    }

    public static final Creator<VideoUrl> CREATOR = new Creator<VideoUrl>() {
        @Override
        public VideoUrl createFromParcel(Parcel source) {
            return new VideoUrl(source);
        }

        @Override
        public VideoUrl[] newArray(int size) {
            return new VideoUrl[size];
        }
    };
}
