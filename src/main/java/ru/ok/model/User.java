/*
 * Full user record that implements Profile and is parcelable, holding names, age, a Location2,
 * group count, profile URL, gender and photos. The shorter constructor delegates to the full one,
 * and the Parcel constructor reads fields back in exactly the order writeToParcel writes them.
 * Nested values use three mechanisms: the photo list goes through writeList, the location as a
 * nested Parcelable and the gender as a Serializable enum.
 */
package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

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
    public final String firstName;
    public final String lastName;
    public final int age;
    public final Location2 location;
    public final int groupsCount;
    public final String profileUrl;
    public final Gender gender;
    public final List<PhotoInfo> photos;

    public User(String uid, String name, String firstName, String lastName, int age, int groupsCount, List<PhotoInfo> photos, String profileUrl) {
        // Passes null for location and gender. The argument order differs: groupsCount comes before
        // photos here but after them in the full constructor.
        this(uid, name, firstName, lastName, age, photos, groupsCount, null, profileUrl, null);
    }

    public User(String uid, String name, String firstName, String lastName, int age, List<PhotoInfo> photos,  int groupsCount, Location2 location, String profileUrl, Gender gender) {
        this.uid = uid;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photos = photos;
        this.location = location;
        this.age = age;
        this.groupsCount = groupsCount;
        this.profileUrl = profileUrl;
        this.gender = gender;
    }

    @SuppressWarnings("unchecked")
    private User(Parcel src) {
        super();
        uid = src.readString();
        name = src.readString();
        firstName = src.readString();
        lastName = src.readString();
        age = src.readInt();
        // A fresh list is needed because readList appends to the list passed in.
        photos = new ArrayList<>();
        src.readList(photos, PhotoInfo.class.getClassLoader());
        // readParcelable finds Location2.CREATOR through the given class loader; a null location
        // written by writeParcelable is read back as null.
        location = src.readParcelable(Location2.class.getClassLoader());
        groupsCount = src.readInt();
        profileUrl = src.readString();
        // A null gender written by writeSerializable is read back as null, so a missing gender
        // survives the round trip.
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
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(age);
        dest.writeList(photos);
        // The flags are passed on so the nested Location2 is written under the same write context.
        dest.writeParcelable(location, flags);
        dest.writeInt(groupsCount);
        dest.writeString(profileUrl);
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
        // The URL comes from the first photo's label, not from the name fields, or is null when
        // the list is null or empty.
        if (photos != null && photos.size() > 0) return photos.get(0).label;
        return null;
    }

    /**
     * Returns the same value as getPhotoUrl, the first photo's label or null.
     */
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
