package ru.ok.model.donate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No ordering between currentValue and finalValue is enforced. Both are stored as given.
 */
public final class TimeSlot implements Parcelable {
    public final long targetId;
    public final long creationTime;
    public final long currentValue;
    public final long finalValue;
    public final String description;

    public TimeSlot(long targetId, long creationTime, long currentValue, long finalValue, String description) {
        this.targetId = targetId;
        this.creationTime = creationTime;
        this.currentValue = currentValue;
        this.finalValue = finalValue;
        this.description = description;
    }

    /**
     * The four longs must be read in write order. They share one type, so swapping two would
     * silently mix up values.
     */
    private TimeSlot(Parcel parcel) {
        this.targetId = parcel.readLong();
        this.creationTime = parcel.readLong();
        this.currentValue = parcel.readLong();
        this.finalValue = parcel.readLong();
        this.description = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.targetId);
        dest.writeLong(this.creationTime);
        dest.writeLong(this.currentValue);
        dest.writeLong(this.finalValue);
        dest.writeString(this.description);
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
