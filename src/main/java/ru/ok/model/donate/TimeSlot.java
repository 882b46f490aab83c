package ru.ok.model.donate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No ordering between startTime and endTime is enforced. Both are stored as given.
 */
public final class TimeSlot implements Parcelable {
    public final long ownerId;
    public final long startTime;
    public final long endTime;
    public final long updatedTime;
    public final String note;

    public TimeSlot(long ownerId, long startTime, long endTime, long updatedTime, String note) {
        this.ownerId = ownerId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.updatedTime = updatedTime;
        this.note = note;
    }

    /**
     * The four longs must be read in write order. They share one type, so swapping two would
     * silently mix up times.
     */
    private TimeSlot(Parcel parcel) {
        this.ownerId = parcel.readLong();
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
        this.updatedTime = parcel.readLong();
        this.note = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.ownerId);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeLong(this.updatedTime);
        dest.writeString(this.note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        public TimeSlot createFromParcel(Parcel source) {
            return new TimeSlot(source);
        }

        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };
}
