package ru.ok.video.sharing;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoUrl implements Parcelable {
    private final String url;
    private final long duration;
    private final boolean hd;

    public VideoUrl(String url, long duration, boolean hd) {
        this.url = url;
        this.duration = duration;
        this.hd = hd;
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isHd() {
        return hd;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeLong(this.duration);
        // hd travels as an int, 1 or 0; the reader treats any positive value as true.
        dest.writeInt(this.hd ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads url, duration and hd in the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    private VideoUrl(Parcel in) {
        this.url = in.readString();
        this.duration = in.readLong();
        this.hd = in.readInt() > 0;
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
