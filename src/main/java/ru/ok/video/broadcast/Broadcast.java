/*
 * Holds a broadcast's summary totals and three histories of ScoredItem values, and carries all of
 * them across Android Parcels. findHighestLikes and findHighestViewersPeak both run the same
 * linear scan over one history list. writeToParcel and the Parcel constructor must use the same
 * field order, and CREATOR rebuilds instances only through that constructor.
 */
package ru.ok.video.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * timestamp and historyStep are not constructor arguments; they start at 0, are set afterwards, and
 * still travel through the parcel.
 */
public class Broadcast implements Parcelable {
    public long timestamp;
    public int historyStep;

    public final int totalLikes;
    public final int totalComments;
    /**
     * Unlike the other totals, totalViewTime is private and is read only through getTotalViewTime.
     */
    private final long totalViewTime;
    public final int viewersPeak;
    public final int songCount;

    /**
     * The three histories start empty and stay mutable, so callers fill them after construction;
     * unparcelling replaces them with the lists that createTypedArrayList builds.
     */
    public List<ScoredItem> commentsHistory = new ArrayList<>();
    public List<ScoredItem> likesHistory = new ArrayList<>();
    public List<ScoredItem> viewersPeakHistory = new ArrayList<>();

    public Broadcast(int totalLikes, int totalComments, long totalViewTime, int viewersPeak, int songCount) {
        this.totalLikes = totalLikes;
        this.totalComments = totalComments;
        this.totalViewTime = totalViewTime;
        this.viewersPeak = viewersPeak;
        this.songCount = songCount;
    }

    public long getTotalViewTime() {
        return totalViewTime;
    }

    public int getViewersPeak() {
        return viewersPeak;
    }

    public ScoredItem findHighestLikes() {
        return findHighest(likesHistory);
    }

    public ScoredItem findHighestViewersPeak() {
        return findHighest(viewersPeakHistory);
    }

    // Returns the item with the highest score; on ties the earliest one wins.
    private ScoredItem findHighest(List<ScoredItem> list) {
        // On an empty list the loop never runs, so both public finders return null. With scores 3,
        // 7, 7 the result is the first 7, because the strict comparison skips equal scores.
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
        dest.writeLong(this.timestamp);
        dest.writeInt(this.historyStep);
        dest.writeInt(this.totalLikes);
        dest.writeInt(this.totalComments);
        dest.writeLong(this.totalViewTime);
        dest.writeInt(this.viewersPeak);
        dest.writeInt(this.songCount);
        // The lists come after all seven scalar fields, so the reader must consume those scalars
        // before it reaches the first list.
        dest.writeTypedList(this.commentsHistory);
        dest.writeTypedList(this.likesHistory);
        dest.writeTypedList(this.viewersPeakHistory);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * CREATOR calls this constructor for each parcelled Broadcast.
     */
    protected Broadcast(Parcel in) {
        this.timestamp = in.readLong();
        this.historyStep = in.readInt();
        this.totalLikes = in.readInt();
        this.totalComments = in.readInt();
        this.totalViewTime = in.readLong();
        this.viewersPeak = in.readInt();
        this.songCount = in.readInt();
        // Lists are read in the same commentsHistory, likesHistory, viewersPeakHistory order they were written.
        this.commentsHistory = in.createTypedArrayList(ScoredItem.CREATOR);
        this.likesHistory = in.createTypedArrayList(ScoredItem.CREATOR);
        this.viewersPeakHistory = in.createTypedArrayList(ScoredItem.CREATOR);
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
