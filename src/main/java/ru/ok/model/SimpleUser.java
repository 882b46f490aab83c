package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are final. The photo list passed in is stored and returned as given, not copied.
 */
public final class SimpleUser implements Profile, Parcelable {

    public final String uid;
    public final String name;
    private final List<PhotoInfo> photos;

    public final String status;
    public final int age;

    public final String city;
    public final String country;
    public final boolean online;

    public SimpleUser(String uid, String name, List<PhotoInfo> photos, String status, int age, String city, String country, boolean bIsOnline) {
        this.uid = uid;
        this.name = name;
        this.photos = photos;
        this.status = status;
        this.age = age;
        this.city = city;
        this.country = country;
        this.online = bIsOnline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeList(this.photos);

        dest.writeString(this.status);
        dest.writeInt(this.age);

        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeInt(this.online ? 1 : 0);
    }

    private SimpleUser(Parcel src) {
        this.uid = src.readString();
        this.name = src.readString();
        this.photos = new ArrayList<>();
        // After unparceling, photos is always a fresh list and is never null.
        src.readList(this.photos, PhotoInfo.class.getClassLoader());

        this.status = src.readString();
        this.age = src.readInt();

        this.city = src.readString();
        this.country = src.readString();
        this.online = src.readInt() == 1;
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
        // Needs a non-null photo list. An empty list gives null.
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
