/*
 * Audience limits for a promo, checked by PromoStorage.matches: an age range, an optional gender
 * and a country list, parcelled along with the promo.
 */
package ru.ok.streamer.ui.movies.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ok.model.Gender;

public class PromoTargeting implements Parcelable {

    public int maxAge;
    public int minAge;
    /**
     * Null means any gender.
     */
    public Gender gender;
    public List<String> countries;

    public PromoTargeting(int maxAge, int minAge, Gender gender, List<String> countries) {
        this.maxAge = maxAge;
        this.minAge = minAge;
        this.gender = gender;
        this.countries = countries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxAge);
        dest.writeInt(this.minAge);
        // Gender is written as its enum ordinal, with -1 for null, so the writer and the reader
        // must share the same order of Gender constants.
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeStringList(this.countries);
    }

    protected PromoTargeting(Parcel in) {
        this.maxAge = in.readInt();
        this.minAge = in.readInt();
        final int tmpGender = in.readInt();
        // Maps -1 back to null; any other value is used as an index into Gender.values().
        this.gender = tmpGender == -1 ? null : Gender.values()[tmpGender];
        this.countries = new ArrayList<String>();
        in.readStringList(this.countries);
    }

    public static final Parcelable.Creator<PromoTargeting> CREATOR = new Parcelable.Creator<PromoTargeting>() {
        @Override
        public PromoTargeting createFromParcel(Parcel source) {
            return new PromoTargeting(source);
        }

        @Override
        public PromoTargeting[] newArray(int size) {
            return new PromoTargeting[size];
        }
    };
}
