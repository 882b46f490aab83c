/*
 * Parcelable page of donation results: an anchor and hasMore flag for paging, an optional total,
 * the Period, the entries, and the current user's id and optional amount. writeToParcel and the
 * Parcel constructor must stay in lockstep. The boolean goes as an int, 1 or 0; the Period goes
 * through Java serialization; and the list goes as a count followed by userId/amount pairs.
 * DonationEntry is not Parcelable itself, so its two fields are flattened by hand.
 */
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

    public final String anchor;
    public final boolean hasMore;
    public final Integer totalCount;
    public final Period period;
    public final List<DonationEntry> entries;
    public final String myUserId;
    public final Long myAmount;

    public DonationSummary(String anchor, boolean hasMore, Integer totalCount, Period period, List<DonationEntry> entries, String myUserId, Long myAmount) {
        this.anchor = anchor;
        this.hasMore = hasMore;
        this.totalCount = totalCount;
        this.period = period;
        this.entries = entries;
        this.myUserId = myUserId;
        this.myAmount = myAmount;
    }

    private DonationSummary(Parcel parcel) {
        this.anchor = parcel.readString();
        // Only 1 reads as true, and writeToParcel writes 1 for true and 0 for false.
        this.hasMore = parcel.readInt() == 1;

        // totalCount and myAmount go through strings so that null survives. For example, an amount of 1500
        // is written as "1500".
        final String c = parcel.readString();
        this.totalCount = c != null ? Integer.valueOf(c) : null;

        // Period is an enum, and enum serialization goes by constant name, so DAY comes back as
        // the same DAY instance.
        this.period = (Period) parcel.readSerializable();

        // The entry count comes before the entries. Each entry is a user id and then an amount,
        // matching the write loop.
        final int count = parcel.readInt();
        List<DonationEntry> items = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            items.add(new DonationEntry(parcel.readString(), parcel.readLong()));
        }

        this.entries = items;
        this.myUserId = parcel.readString();
        final String t = parcel.readString();
        this.myAmount = t != null ? Long.valueOf(t) :  null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.anchor);
        dest.writeInt(this.hasMore ? 1 : 0);
        dest.writeString(this.totalCount != null ? this.totalCount.toString() : null);
        dest.writeSerializable(this.period);
        // entries must be non-null here because size() is called on it; an empty list writes a
        // count of 0 and no pairs.
        dest.writeInt(this.entries.size());

        for (int i = 0; i < this.entries.size(); i++) {
            final DonationEntry info = this.entries.get(i);
            dest.writeString(info.userId);
            dest.writeLong(info.amount);
        }

        dest.writeString(this.myUserId);
        dest.writeString(this.myAmount != null ? this.myAmount.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A plain pair of a user id and an amount, parceled only inside the enclosing summary.
     */
    public static final class DonationEntry {
        public final String userId;
        public final long amount;

        public DonationEntry(String userId, long amount) {
            this.userId = userId;
            this.amount = amount;
        }
    }
}
