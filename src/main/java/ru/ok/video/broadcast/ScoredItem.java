package ru.ok.video.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel layout is the time as a long followed by the score as an int; writeToParcel and the private
 * constructor must keep that order.
 */
public final class ScoredItem implements Parcelable {
    public final long time;
    public final int score;

    public ScoredItem(long time, int score) {
        this.time = time;
        this.score = score;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        dest.writeInt(this.score);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ScoredItem(Parcel in) {
        time = in.readLong();
        score = in.readInt();
    }

    public static final Parcelable.Creator<ScoredItem> CREATOR = new Parcelable.Creator<ScoredItem>() {
        @Override
        public ScoredItem createFromParcel(Parcel source) {
            return new ScoredItem(source);
        }

        @Override
        public ScoredItem[] newArray(int size) {
            return new ScoredItem[size];
        }
    };
}
