/*
 * Per-user message styling parsed from a "redactors" list: a user id plus optional background,
 * text and title colors, stored as ARGB ints.
 */
package ru.ok.streamer.ui.movies.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PromoRedactor implements Parcelable {

    public final String userId;
    /**
     * Boxed as Integer so that null can mean no color was given; PromoParser sets null when the
     * JSON string is absent.
     */
    public final Integer messageBgColor;
    public final Integer messageTextColor;
    public final Integer messageTitleColor;

    public PromoRedactor(String userId, Integer messageBgColor, Integer messageTextColor, Integer messageTitleColor) {
        this.userId = userId;
        this.messageBgColor = messageBgColor;
        this.messageTextColor = messageTextColor;
        this.messageTitleColor = messageTitleColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeValue(this.messageBgColor);
        dest.writeValue(this.messageTextColor);
        dest.writeValue(this.messageTitleColor);
    }

    protected PromoRedactor(Parcel in) {
        this.userId = in.readString();
        this.messageBgColor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.messageTextColor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.messageTitleColor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<PromoRedactor> CREATOR = new Creator<PromoRedactor>() {
        @Override
        public PromoRedactor createFromParcel(Parcel source) {
            return new PromoRedactor(source);
        }

        @Override
        public PromoRedactor[] newArray(int size) {
            return new PromoRedactor[size];
        }
    };
}
