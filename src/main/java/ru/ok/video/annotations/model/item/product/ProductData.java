/*
 * Moves one product between components through a Parcel and, as an AnnotationItem, gives list
 * views its title. writeToParcel and the Parcel constructor handle the five fields in one order,
 * and CREATOR calls that constructor.
 */
package ru.ok.video.annotations.model.item.product;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.item.AnnotationItem;

/**
 * One product of a PRODUCT_LINK annotation: mall id and section (they make the product page
 * address), title, price in kopecks and an optional image.
 */
public class ProductData implements Parcelable, AnnotationItem {

    public static final Creator<ProductData> CREATOR = new Creator<ProductData>() {
        @Override
        public ProductData createFromParcel(Parcel source) {
            return new ProductData(source);
        }

        @Override
        public ProductData[] newArray(int size) {
            return new ProductData[size];
        }
    };

    private final String id;
    private final String title;
    private final String section;
    /**
     * For example, 12990 stands for 129 roubles 90 kopecks.
     */
    private final int price;
    private final Uri url;

    public ProductData(String id, String title, String section, int price, Uri url) {
        this.id = id;
        this.title = title;
        this.section = section;
        this.price = price;
        this.url = url;
    }

    protected ProductData(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.section = in.readString();
        this.price = in.readInt();
        // Uri is itself Parcelable, and its class loader lets it be rebuilt. A null url written by
        // writeParcelable comes back as null.
        this.url = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSection() {
        return section;
    }

    public int getPrice() {
        return price;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no flags are returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.section);
        dest.writeInt(this.price);
        // Written last, to match the read order: id, title, section, price, url.
        dest.writeParcelable(this.url, flags);
    }
}
