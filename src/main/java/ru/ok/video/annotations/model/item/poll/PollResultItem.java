/*
 * Moves a poll winner between components through a Parcel. writeToParcel writes the four fields,
 * the Parcel constructor reads them back in the same order, and CREATOR calls that constructor.
 */
package ru.ok.video.annotations.model.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One winner of a poll set: user id, full name, avatar url and the amount won.
 */
public class PollResultItem implements Parcelable {

    /**
     * Parcel finds this field by name to rebuild single items and arrays of them.
     */
    public static final Creator<PollResultItem> CREATOR = new Creator<PollResultItem>() {
        @Override
        public PollResultItem createFromParcel(Parcel source) {
            return new PollResultItem(source);
        }

        @Override
        public PollResultItem[] newArray(int size) {
            return new PollResultItem[size];
        }
    };

    private final String id;
    private final String name;
    private final String image;
    private final int count;

    public PollResultItem(String id, String name, String image, int count) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.count = count;
    }

    /**
     * Reads must follow writeToParcel's order exactly: id, name, image, then count. A change on
     * one side needs the same change on the other.
     */
    protected PollResultItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.image = in.readString();
        this.count = in.readInt();
    }

    public String getImage() {
        return image;
    }

    /** The amount won. */
    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no flags are returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeInt(this.count);
    }
}
