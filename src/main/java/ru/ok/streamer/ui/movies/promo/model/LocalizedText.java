/*
 * Holds one string per supported language and chooses between them by the device locale. It is
 * parcelable so it can travel inside Promo and PromoPush.
 */
package ru.ok.streamer.ui.movies.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class LocalizedText implements Parcelable {
    public String ru;
    public String en;

    public LocalizedText(String ru, String en) {
        this.ru = ru;
        this.en = en;
    }

    /**
     * Returns ru only when the default locale's language is "ru". Every other language gets en,
     * with no fallback if en is empty or null.
     */
    public String localize() {
        final String lang = Locale.getDefault().getLanguage();
        return lang.equals("ru") ? ru : en;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ru);
        dest.writeString(this.en);
    }

    protected LocalizedText(Parcel in) {
        this.ru = in.readString();
        this.en = in.readString();
    }

    public static final Parcelable.Creator<LocalizedText> CREATOR = new Parcelable.Creator<LocalizedText>() {
        @Override
        public LocalizedText createFromParcel(Parcel source) {
            return new LocalizedText(source);
        }

        @Override
        public LocalizedText[] newArray(int size) {
            return new LocalizedText[size];
        }
    };
}
