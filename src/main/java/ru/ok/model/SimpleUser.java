/*
 * Immutable user summary that implements Profile and can cross a Parcel. writeToParcel writes the
 * fields in a fixed sequence, with the photo list through writeList and the boolean as an int, and
 * the private Parcel constructor reads them back in the same sequence into a fresh ArrayList.
 * getPhotoUrl takes its value from the first photo's label rather than from mainPhotoUrl.
 */
package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class SimpleUser implements Profile, Parcelable {

    public final String uid;
    public final String name;
    private final List<PhotoInfo> photos;

    public final String mainPhotoUrl;
    public final int membersCount;

    public final String city;
    public final String country;
    public final boolean isPrivate;

    public SimpleUser(String uid, String name, List<PhotoInfo> photos, String mainPhotoUrl, int membersCount, String city, String country, boolean isPrivate) {
        this.uid = uid;
        this.name = name;
        this.photos = photos;
        this.mainPhotoUrl = mainPhotoUrl;
        this.membersCount = membersCount;
        this.city = city;
        this.country = country;
        this.isPrivate = isPrivate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.name);
        // writeList stores each PhotoInfo as a parcelable, so readList can rebuild it with
        // PhotoInfo's class loader.
        dest.writeList(this.photos);

        dest.writeString(this.mainPhotoUrl);
        dest.writeInt(this.membersCount);

        dest.writeString(this.city);
        dest.writeString(this.country);
        // The boolean is stored as 1 or 0; the constructor treats only 1 as true.
        dest.writeInt(this.isPrivate ? 1 : 0);
    }

    private SimpleUser(Parcel src) {
        this.uid = src.readString();
        this.name = src.readString();
        // The list must exist before readList, which appends into the list it is given.
        this.photos = new ArrayList<>();
        src.readList(this.photos, PhotoInfo.class.getClassLoader());

        this.mainPhotoUrl = src.readString();
        this.membersCount = src.readInt();

        this.city = src.readString();
        this.country = src.readString();
        this.isPrivate = src.readInt() == 1;
    }

    public static final Creator<SimpleUser> CREATOR = new Creator<SimpleUser>() {
        @Override
        public SimpleUser createFromParcel(Parcel source) {
            return new SimpleUser(source);
        }

        @Override
        public SimpleUser[] newArray(int size) {
            return new SimpleUser[size];
        }
    };

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPhotoUrl() {
        // Requires a non-null photo list; an empty list yields null, otherwise the first photo's
        // label.
        if (photos.size() > 0) return photos.get(0).label;
        return null;
    }

    @Override
    public String getId() {
        return uid;
    }

    @Override
    public List<PhotoInfo> getPhotos() {
        return photos;
    }
}
