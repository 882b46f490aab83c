/*
 * Parcelable model of one donation option: id, amount, product id, image URL and two optional
 * colors. The Parcel constructor mirrors writeToParcel field for field, with the nullable Integer
 * colors sent as decimal strings so that null can be told apart from a number. Identity rests on
 * id alone: equals and hashCode ignore every other field, so two options with the same id but
 * different amounts count as equal.
 */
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
    public final String imageUrl;
    public final String productId;
    public final Integer textColor;
    public final Integer backgroundColor;

    /**
     * Takes productId before imageUrl, which is the reverse of the field declaration order.
     */
    public Donate(long id, int amount, String productId, String imageUrl, Integer textColor, Integer backgroundColor) {
        this.id = id;
        this.amount = amount;
        this.imageUrl = imageUrl;
        this.productId = productId;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    /**
     * The read order must match writeToParcel exactly: id, amount, productId, imageUrl, textColor, backgroundColor.
     */
    private Donate(Parcel parcel) {
        this.id = parcel.readLong();
        this.amount = parcel.readInt();
        this.productId = parcel.readString();
        this.imageUrl = parcel.readString();
        final String textColorStr = parcel.readString();
        // Integer.valueOf parses the string that writeToParcel made with toString, so 255 is
        // written as "255" and read back as 255, while null stays null.
        this.textColor = textColorStr != null ? Integer.valueOf(textColorStr) : null;
        final String backgroundColorStr = parcel.readString();
        this.backgroundColor = backgroundColorStr != null ? Integer.valueOf(backgroundColorStr) : null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, e.g. id 0x100000002
        // gives 1 ^ 2 = 3; this agrees with equals, which compares only id.
        return (int) (this.id ^ (this.id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof; since Donate is final, the two
        // checks give the same result here.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final Donate donate = (Donate) o;
        return donate.id == id;
    }

    @Override
    public String toString() {
        // Shows only id, amount and product id; imageUrl and the colors are left out.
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
        dest.writeString(imageUrl);
        // A null color is written as a null string, which the Parcel constructor turns back into a
        // null Integer.
        dest.writeString(textColor != null ? textColor.toString() : null);
        dest.writeString(backgroundColor != null ? backgroundColor.toString() : null);
    }
}
