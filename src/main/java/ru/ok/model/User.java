package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Full profile. location and gender may be null. photos is stored as given, not copied.
 */
public class User implements Profile, Parcelable {

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    public final String uid;
    public final String name;
    public final String surname;
    public final String pictureUrl;
    public final int age;
    public final Location2 location;
    public final int rating;
    public final String status;
    public final Gender gender;
    public final List<PhotoInfo> photos;

    public User(String uid, String name, String surname, String pictureUrl, int age, int rating, List<PhotoInfo> photos, String status) {
        // Passes null for location and gender. The argument order differs: rating comes before
        // photos here but after them in the full constructor.
        this(uid, name, surname, pictureUrl, age, photos, rating, null, status, null);
    }

    public User(String uid, String name, String surname, String pictureUrl, int age, List<PhotoInfo> photos,  int rating, Location2 location, String status, Gender gender) {
        this.uid = uid;
        this.name = name;
        this.surname = surname;
        this.pictureUrl = pictureUrl;
        this.photos = photos;
        this.location = location;
        this.age = age;
        this.rating = rating;
        this.status = status;
        this.gender = gender;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. photos is always a new list
     * afterwards, so it is non-null after unparceling.
     */
    @SuppressWarnings("unchecked")
    private User(Parcel src) {
        super();
        uid = src.readString();
        name = src.readString();
        surname = src.readString();
        pictureUrl = src.readString();
        age = src.readInt();
        photos = new ArrayList<>();
        src.readList(photos, PhotoInfo.class.getClassLoader());
        // A null location written by writeParcelable reads back as null.
        location = src.readParcelable(Location2.class.getClassLoader());
        rating = src.readInt();
        status = src.readString();
        gender = (Gender) src.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(pictureUrl);
        dest.writeInt(age);
        dest.writeList(photos);
        dest.writeParcelable(location, flags);
        dest.writeInt(rating);
        dest.writeString(status);
        // gender goes through Java serialization, so null round-trips as null.
        dest.writeSerializable(gender);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<PhotoInfo> getPhotos() {
        return photos;
    }

    @Override
    public String getPhotoUrl() {
        // pictureUrl is not used here. The URL comes from the first photo's label, or is null when
        // the list is null or empty.
        if (photos != null && photos.size() > 0) return photos.get(0).label;
        return null;
    }

    public String getPicUrl() {
        return getPhotoUrl();
    }

    @Override
    public String getId() {
        return uid;
    }

    @Override
    public String toString() {
        return "User{" +
                "userId='" + uid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
