/*
 * A push entry made of a start value and an optional localized text, parcelable so it can be
 * passed in a Parcel.
 */
package ru.ok.streamer.ui.movies.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PromoPush implements Parcelable {
    public final long start;
    public final LocalizedText text;


    /**
     * text is null when the JSON had no "text" object, and start is 0 when absent.
     */
    public PromoPush(long start, LocalizedText text) {
        this.start = start;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.start);
        dest.writeParcelable(this.text, flags);
    }

    protected PromoPush(Parcel in) {
        this.start = in.readLong();
        this.text = in.readParcelable(LocalizedText.class.getClassLoader());
    }

    public static final Creator<PromoPush> CREATOR = new Creator<PromoPush>() {
        @Override
        public PromoPush createFromParcel(Parcel source) {
            return new PromoPush(source);
        }

        @Override
        public PromoPush[] newArray(int size) {
            return new PromoPush[size];
        }
    };
}
