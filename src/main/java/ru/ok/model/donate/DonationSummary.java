package ru.ok.model.donate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class DonationSummary implements Parcelable {

    public static final Creator<DonationSummary> CREATOR = new Creator<DonationSummary>() {
        public DonationSummary createFromParcel(Parcel parcel) {
            return new DonationSummary(parcel);
        }

        public DonationSummary[] newArray(int count) {
            return new DonationSummary[count];
        }
    };

    public final String name;
    public final boolean active;
    public final Integer count;
    public final Period period;
    public final List<DonationEntry> entries;
    public final String comment;
    public final Long total;

    public DonationSummary(String name, boolean active, Integer count, Period period, List<DonationEntry> entries, String comment, Long total) {
        this.name = name;
        this.active = active;
        this.count = count;
        this.period = period;
        this.entries = entries;
        this.comment = comment;
        this.total = total;
    }

    private DonationSummary(Parcel parcel) {
        this.name = parcel.readString();
        // The boolean travels as an int: 1 reads as true and any other value reads as false.
        this.active = parcel.readInt() == 1;

        // count and total go through strings so that null survives. For example, a total of 1500
        // is written as "1500".
        final String c = parcel.readString();
        this.count = c != null ? Integer.valueOf(c) : null;

        // Period uses Java serialization, and a null period round-trips as null.
        this.period = (Period) parcel.readSerializable();

        // The entry count comes before the entries. Each entry is a name and then an amount,
        // matching the write loop.
        final int count = parcel.readInt();
        List<DonationEntry> items = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            items.add(new DonationEntry(parcel.readString(), parcel.readLong()));
        }

        this.entries = items;
        this.comment = parcel.readString();
        final String t = parcel.readString();
        this.total = t != null ? Long.valueOf(t) :  null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.active ? 1 : 0);
        dest.writeString(this.count != null ? this.count.toString() : null);
        dest.writeSerializable(this.period);
        // entries must be non-null, because size() is called before anything is written for them.
        dest.writeInt(this.entries.size());

        for (int i = 0; i < this.entries.size(); i++) {
            final DonationEntry info = this.entries.get(i);
            dest.writeString(info.userName);
            dest.writeLong(info.amount);
        }

        dest.writeString(this.comment);
        dest.writeString(this.total != null ? this.total.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Not Parcelable itself. DonationSummary writes its two fields inline.
     */
    public static final class DonationEntry {
        public final String userName;
        public final long amount;

        public DonationEntry(String userName, long amount) {
            this.userName = userName;
            this.amount = amount;
        }
    }
}
