/*
 * Immutable movie link entry holding title, subtitle, enabled flag, a long duration and a Uri. All
 * fields are final and have no setters, so changing one means building a new instance. Parcelling
 * writes the fields in a fixed order, and CREATOR reads them back in that same order.
 */
package ru.ok.video.annotations.item.movie;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.item.Annotation;

public class MovieLinkData implements Parcelable, Annotation {

    public static final Creator<MovieLinkData> CREATOR = new Creator<MovieLinkData>() {
        @Override
        public MovieLinkData createFromParcel(Parcel source) {
            return new MovieLinkData(source);
        }

        @Override
        public MovieLinkData[] newArray(int size) {
            return new MovieLinkData[size];
        }
    };

    private final String title;
    private final String subtitle;
    private final boolean enabled;
    private final long duration;
    private final Uri url;

    public MovieLinkData(String title, String subtitle, boolean enabled, long duration, Uri url) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.duration = duration;
        this.url = url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public long getDuration() {
        return duration;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeLong(this.duration);
        // Here the Uri is written as a Parcelable rather than a string, so the reader must use
        // readParcelable with a class loader that can load Uri.
        dest.writeParcelable(this.url, flags);
    }

    /**
     * Reads title, subtitle, enabled, duration, then url, matching writeToParcel; enabled comes
     * from a byte where non-zero means true.
     */
    protected MovieLinkData(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.enabled = in.readByte() != 0;
        this.duration = in.readLong();
        this.url = in.readParcelable(Uri.class.getClassLoader());
    }
}
