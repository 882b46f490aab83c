package ru.ok.model.donate;

import android.os.Parcel;
import android.os.Parcelable;

public final class Donate implements Parcelable {

    public static final Creator<Donate> CREATOR = new Creator<Donate>() {
        public Donate createFromParcel(Parcel parcel) {
            return new Donate(parcel);
        }

        public Donate[] newArray(int count) {
            return new Donate[count];
        }
    };

    public final long id;
    public final int amount;
    public final String title;
    public final String productId;
    public final Integer fromId;
    public final Integer toId;

    /**
     * Takes productId before title, which is the reverse of the field declaration order.
     */
    public Donate(long id, int amount, String productId, String title, Integer fromId, Integer toId) {
        this.id = id;
        this.amount = amount;
        this.title = title;
        this.productId = productId;
        this.fromId = fromId;
        this.toId = toId;
    }

    /**
     * The read order must match writeToParcel exactly: id, amount, productId, title, fromId, toId.
     */
    private Donate(Parcel parcel) {
        this.id = parcel.readLong();
        this.amount = parcel.readInt();
        this.productId = parcel.readString();
        this.title = parcel.readString();
        // Nullable ids travel as strings so that null survives. For example, 42 is written as "42"
        // and parsed back.
        final String fromStr = parcel.readString();
        this.fromId = fromStr != null ? Integer.valueOf(fromStr) : null;
        final String toStr = parcel.readString();
        this.toId = toStr != null ? Integer.valueOf(toStr) : null;
    }

    /**
     * Equality and hash use only id, so two donates with the same id and different amounts are
     * equal.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, the same way Long.hashCode does.
        return (int) (this.id ^ (this.id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final Donate donate = (Donate) o;
        return donate.id == id;
    }

    @Override
    public String toString() {
        return "Donate [id: " + id + ", amount: " + amount + ", product_id: " + productId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(amount);
        dest.writeString(productId);
        dest.writeString(title);
        dest.writeString(fromId != null ? fromId.toString() : null);
        dest.writeString(toId != null ? toId.toString() : null);
    }
}
