/*
 * Holds the like state of one object and carries it across Android parcels. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order, because a parcel is read
 * back by position. Booleans travel as one byte each, written as 1 or 0 and read back as true when
 * the byte is above 0.
 */
package ru.ok.a.like.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LikeInfo implements Parcelable {
    /**
     * count and self are public and non-final, so they can be changed after construction; the
     * other fields are final.
     */
    public int count;
    public final String likeId;
    private final long lastDateMs;
    public boolean self;
    private final boolean likePossible;

    public LikeInfo(
            final int count,
            final String likeId,
            final long lastDateMs,
            final boolean self,
            final boolean likePossible) {
        this.count = count;
        this.likeId = likeId;
        this.lastDateMs = lastDateMs;
        this.self = self;
        this.likePossible = likePossible;
    }

    public static final Parcelable.Creator<LikeInfo> CREATOR = new Parcelable.Creator<LikeInfo>() {

        @Override
        public LikeInfo[] newArray(int size) {
            return new LikeInfo[size];
        }

        @Override
        public LikeInfo createFromParcel(Parcel in) {
            return new LikeInfo(in);
        }
    };

    private LikeInfo(Parcel in) {
        this.count = in.readInt();
        this.likeId = in.readString();
        this.lastDateMs = in.readLong();
        this.self = in.readByte() > 0;
        this.likePossible = in.readByte() > 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.count);
        dest.writeString(this.likeId);
        dest.writeLong(this.lastDateMs);
        dest.writeByte((byte) (this.self ? 1 : 0));
        dest.writeByte((byte) (this.likePossible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
