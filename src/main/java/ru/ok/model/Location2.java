/*
 * Immutable location record of id, country code, country and city that can travel through an
 * Android Parcel. writeToParcel and the Parcel constructor move the four strings in one fixed
 * order, and CREATOR rebuilds instances from that stream. Equality and hashing use only the three
 * place strings, so the class works as a set element or map key keyed by place.
 */
package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * equals and hashCode ignore id, so two locations that differ only by id count as equal.
 * toString shows only country and city.
 */
public class Location2 implements Parcelable {
    /**
     * This is the static field the Parcelable contract requires; User's readParcelable call finds
     * it to rebuild a Location2.
     */
    public static final Parcelable.Creator<Location2> CREATOR = new Parcelable.Creator<Location2>() {
        @Override
        public Location2 createFromParcel(Parcel in) {
            return new Location2(in);
        }

        @Override
        public Location2[] newArray(int size) {
            return new Location2[size];
        }
    };
    public final String id;
    public final String countryCode;
    public final String country;
    public final String city;

    public Location2(String id, String countryCode, String country, String city) {
        this.id = id;
        this.countryCode = countryCode;
        this.country = country;
        this.city = city;
    }

    /**
     * The read order must mirror writeToParcel: id, countryCode, country, city.
     */
    public Location2(Parcel src) {
        this.id = src.readString();
        this.countryCode = src.readString();
        this.country = src.readString();
        this.city = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding it at the same position here and in the Parcel constructor,
        // or every later field is read from the wrong slot.
        dest.writeString(this.id);
        dest.writeString(this.countryCode);
        dest.writeString(this.country);
        dest.writeString(this.city);
    }

    /**
     * Country code, country and city must each be both null or equal. For example, (null, "RU",
     * "Moscow") equals the same values with any other id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location2 location = (Location2) o;

        // Each block returns false as soon as one side is null and the other is not, or the two
        // strings differ; when both are null the field is skipped.
        if (countryCode != null || location.countryCode != null) {
            if (countryCode == null)
                return false;
            if (location.countryCode == null)
                return false;
            if (!countryCode.equals(location.countryCode))
                return false;
        }
        if (country != null || location.country != null) {
            if (country == null)
                return false;
            if (location.country == null)
                return false;
            if (!country.equals(location.country))
                return false;

        }
        if (city != null || location.city != null) {
            if (city == null) return false;
            if (location.city == null) return false;

            // City is the last field checked, so its comparison gives the result directly.
            return city.equals(location.city);
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31 and leaves out
        // id, so equal locations hash alike; a null field adds 0.
        int result = countryCode != null ? countryCode.hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Location{" +
                "country='" + country + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
