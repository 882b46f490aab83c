/*
 * One group link entry: title, subtitle, a Uri and an enabled flag, plus a selection flag kept
 * only in memory. The Uri crosses the Parcel as its string form and is parsed back on read, and
 * GroupLink rebuilds its elements through CREATOR.
 */
package ru.ok.video.annotations.item.group;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.item.Annotation;

public class GroupLinkData implements Parcelable, Annotation {

    public static final Creator<GroupLinkData> CREATOR = new Creator<GroupLinkData>() {
        @Override
        public GroupLinkData createFromParcel(Parcel source) {
            return new GroupLinkData(source);
        }

        @Override
        public GroupLinkData[] newArray(int size) {
            return new GroupLinkData[size];
        }
    };

    public String title;
    public String subtitle;

    public Uri url;
    public boolean enabled;

    /**
     * Not written by writeToParcel, so every instance read from a parcel begins with false.
     */
    private transient boolean selected = false;

    protected GroupLinkData(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        // Rebuilds the Uri by parsing the string that writeToParcel stored in the third slot; the
        // read order must match the write order.
        this.url = Uri.parse(in.readString());
        this.enabled = in.readByte() != 0;
    }

    public GroupLinkData(String title, String subtitle, Uri url, boolean enabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        // Writes url in its string form, so url must be non-null when the object is parcelled.
        dest.writeString(this.url.toString());
        // Stores enabled as byte 1 or 0, and the read side treats any non-zero byte as true.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Uri getUrl() {
        return url;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
