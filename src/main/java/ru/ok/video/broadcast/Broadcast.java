package ru.ok.video.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * timestamp and priority are not constructor arguments; they start at 0, are set afterwards, and
 * still travel through the parcel.
 */
public class Broadcast implements Parcelable {
    public long timestamp;
    public int priority;

    public final int width;
    public final int height;
    private final long duration;
    public final int viewerCount;
    public final int count;

    public List<ScoredItem> items = new ArrayList<>();
    public List<ScoredItem> firstGroup = new ArrayList<>();
    public List<ScoredItem> secondGroup = new ArrayList<>();

    public Broadcast(int width, int height, long duration, int viewerCount, int count) {
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.viewerCount = viewerCount;
        this.count = count;
    }

    public long getDuration() {
        return duration;
    }

    public int getBitrate() {
        return viewerCount;
    }

    public ScoredItem findHighestFirst() {
        return findHighest(firstGroup);
    }

    public ScoredItem findHighestSecond() {
        return findHighest(secondGroup);
    }

    // Returns the item with the highest score; on ties the earliest one wins.
    private ScoredItem findHighest(List<ScoredItem> list) {
        // Stays null when the list is empty, and that null is what callers get back; a null list
        // throws.
        ScoredItem highest = null;
        for (ScoredItem item : list) {
            if (highest == null || highest.score < item.score) {
                highest = item;
            }
        }
        return highest;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since fields are read back
        // by position rather than by name.
        dest.writeLong(this.timestamp);
        dest.writeInt(this.priority);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.duration);
        dest.writeInt(this.viewerCount);
        dest.writeInt(this.count);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.firstGroup);
        dest.writeTypedList(this.secondGroup);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Broadcast(Parcel in) {
        this.timestamp = in.readLong();
        this.priority = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.duration = in.readLong();
        this.viewerCount = in.readInt();
        this.count = in.readInt();
        // Lists are read in the same items, firstGroup, secondGroup order they were written.
        this.items = in.createTypedArrayList(ScoredItem.CREATOR);
        this.firstGroup = in.createTypedArrayList(ScoredItem.CREATOR);
        this.secondGroup = in.createTypedArrayList(ScoredItem.CREATOR);
    }

    public static final Creator<Broadcast> CREATOR = new Creator<Broadcast>() {
        @Override
        public Broadcast createFromParcel(Parcel source) {
            return new Broadcast(source);
        }

        @Override
        public Broadcast[] newArray(int size) {
            return new Broadcast[size];
        }
    };
}
