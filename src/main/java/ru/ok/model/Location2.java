package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * equals and hashCode ignore region, so two locations that differ only by region count as equal.
 * toString shows only country and city.
 */
public class Location2 implements Parcelable {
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
    public final String region;
    public final String district;
    public final String country;
    public final String city;

    public Location2(String region, String district, String country, String city) {
        this.region = region;
        this.district = district;
        this.country = country;
        this.city = city;
    }

    /**
     * The read order must mirror writeToParcel: region, district, country, city.
     */
    public Location2(Parcel src) {
        this.region = src.readString();
        this.district = src.readString();
        this.country = src.readString();
        this.city = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.region);
        dest.writeString(this.district);
        dest.writeString(this.country);
        dest.writeString(this.city);
    }

    /**
     * District, country and city must each be both null or equal. For example, (null, "RU",
     * "Moscow") equals the same values with any other region.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location2 location = (Location2) o;

        if (district != null || location.district != null) {
            if (district == null)
                return false;
            if (location.district == null)
                return false;
            if (!district.equals(location.district))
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

            return city.equals(location.city);
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = district != null ? district.hashCode() : 0;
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
