/*
 * One album subscription entry: title, subtitle, URL string and an enabled flag, plus a selection
 * flag that lives only in memory. It is written to and read from a Parcel field by field, and
 * AlbumSubscription rebuilds its elements through CREATOR.
 */
package ru.ok.video.annotations.item.album;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.item.Annotation;

public class AlbumSubscriptionData implements Parcelable, Annotation {

    public static final Creator<AlbumSubscriptionData> CREATOR = new Creator<AlbumSubscriptionData>() {
        @Override
        public AlbumSubscriptionData createFromParcel(Parcel source) {
            return new AlbumSubscriptionData(source);
        }

        @Override
        public AlbumSubscriptionData[] newArray(int size) {
            return new AlbumSubscriptionData[size];
        }
    };

    public String title;
    public String subtitle;
    public String url;
    public boolean enabled;

    /**
     * Transient and left out of writeToParcel, so a copy read from a parcel always starts
     * unselected.
     */
    public transient boolean selected;

    public AlbumSubscriptionData(String title, String subtitle, String url, boolean enabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.url);
        // The boolean goes out as one byte, 1 or 0; the Parcel constructor maps any non-zero byte
        // back to true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads title, subtitle, url and enabled in exactly the order writeToParcel writes them;
     * reordering either side shifts every later field.
     */
    protected AlbumSubscriptionData(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.url = in.readString();
        this.enabled = in.readByte() != 0;
    }
}
