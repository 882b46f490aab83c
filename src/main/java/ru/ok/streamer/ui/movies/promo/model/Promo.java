/*
 * An immutable promo record, built by PromoBuilder from parsed JSON and written to Parcels via
 * Parcelable. type is 0 for banners and 1 for live events, as PromoParser sets it, and fields used
 * only by live events stay null or 0 on banners. Two helpers derive the promo's end and the moment
 * its countdown begins from startTime, duration and countdown. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package ru.ok.streamer.ui.movies.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Promo implements Parcelable {

    /**
     * startTime, duration and countdown share whatever time unit the JSON supplies; the helpers at
     * the end only add and subtract them.
     */
    public final long startTime;
    public final long duration;
    public final long countdown;
    /**
     * 0 for "banner" and 1 for "liveEvent", as assigned by PromoParser.
     */
    public final int type;
    public final String tag;
    public final String videoEffect;
    public final String audioEffect;
    public final boolean disableVideoFilters;
    public final boolean disableMasks;
    public final boolean disableKaraoke;
    public final LocalizedText image;
    public final LocalizedText text;
    public final LocalizedText countdownText;
    public final LocalizedText createStreamText;
    public final LocalizedText link;
    public final LocalizedText linkHeaderText;
    public final LocalizedText countdownImage;
    public final LocalizedText buttonText;
    public final LocalizedText liveMessageText;
    public final LocalizedText liveFinishMessageText;
    public final String logoUrl;
    /**
     * Null for banners built by the parser, but never null after unparcelling, because the Parcel
     * constructor always creates a list.
     */
    public final List<PromoRedactor> redactors;
    /**
     * Null means no restriction; see PromoStorage.matches.
     */
    public final PromoTargeting targeting;

    /**
     * Package-private, so promos are created through PromoBuilder. Lists and targeting are stored
     * by reference.
     */
    Promo(long startTime, long duration, long countdown,
            int type, String tag, String videoEffect, String audioEffect,
            LocalizedText image, LocalizedText text, LocalizedText link,
            LocalizedText linkHeaderText, LocalizedText countdownText, LocalizedText countdownImage,
            LocalizedText buttonText, LocalizedText liveMessageText, LocalizedText liveFinishMessageText,
            LocalizedText createStreamText, String logoUrl, List<PromoRedactor> redactors,
            PromoTargeting targeting, boolean disableVideoFilters, boolean disableMasks, boolean disableKaraoke) {

        this.startTime = startTime;
        this.duration = duration;
        this.countdown = countdown;
        this.type = type;
        this.tag = tag;
        this.videoEffect = videoEffect;
        this.audioEffect = audioEffect;
        this.image = image;
        this.text = text;
        this.countdownText = countdownText;
        this.createStreamText = createStreamText;
        this.link = link;
        this.linkHeaderText = linkHeaderText;
        this.countdownImage = countdownImage;
        this.buttonText = buttonText;
        this.liveMessageText = liveMessageText;
        this.liveFinishMessageText = liveFinishMessageText;
        this.logoUrl = logoUrl;
        this.redactors = redactors;
        this.targeting = targeting;
        this.disableVideoFilters = disableVideoFilters;
        this.disableMasks = disableMasks;
        this.disableKaraoke = disableKaraoke;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.duration);
        dest.writeLong(this.countdown);
        dest.writeInt(this.type);
        dest.writeString(this.tag);
        dest.writeString(this.videoEffect);
        dest.writeString(this.audioEffect);
        // writeParcelable accepts null, so absent texts round-trip as null.
        dest.writeParcelable(this.image, flags);
        dest.writeParcelable(this.text, flags);
        dest.writeParcelable(this.link, flags);
        dest.writeParcelable(this.linkHeaderText, flags);
        dest.writeParcelable(this.countdownText, flags);
        dest.writeParcelable(this.countdownImage, flags);
        dest.writeParcelable(this.buttonText, flags);
        dest.writeParcelable(this.liveMessageText, flags);
        dest.writeParcelable(this.liveFinishMessageText, flags);
        dest.writeParcelable(this.createStreamText, flags);
        dest.writeString(this.logoUrl);
        dest.writeParcelable(this.targeting, flags);
        dest.writeList(this.redactors);
        dest.writeByte((byte) (this.disableVideoFilters ? 1 : 0));
        dest.writeByte((byte) (this.disableMasks ? 1 : 0));
        dest.writeByte((byte) (this.disableKaraoke ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each readParcelable is given the class
     * loader of the expected type so the nested class can be found.
     */
    protected Promo(Parcel in) {
        this.startTime = in.readLong();
        this.duration = in.readLong();
        this.countdown = in.readLong();
        this.type = in.readInt();
        this.tag = in.readString();
        this.videoEffect = in.readString();
        this.audioEffect = in.readString();
        this.image = in.readParcelable(LocalizedText.class.getClassLoader());
        this.text = in.readParcelable(LocalizedText.class.getClassLoader());
        this.link = in.readParcelable(LocalizedText.class.getClassLoader());
        this.linkHeaderText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.countdownText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.countdownImage = in.readParcelable(LocalizedText.class.getClassLoader());
        this.buttonText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.liveMessageText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.liveFinishMessageText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.createStreamText = in.readParcelable(LocalizedText.class.getClassLoader());
        this.logoUrl = in.readString();
        this.targeting = in.readParcelable(PromoTargeting.class.getClassLoader());
        // A fresh list is always created here, so a null redactors list comes back empty.
        this.redactors = new ArrayList<>();
        in.readList(this.redactors, PromoRedactor.class.getClassLoader());
        this.disableVideoFilters = in.readByte() != 0;
        this.disableMasks = in.readByte() != 0;
        this.disableKaraoke = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Promo> CREATOR = new Parcelable.Creator<Promo>() {
        @Override
        public Promo createFromParcel(Parcel source) {
            return new Promo(source);
        }

        @Override
        public Promo[] newArray(int size) {
            return new Promo[size];
        }
    };

    /**
     * Example: a startTime of 1000 with a duration of 500 gives 1500.
     */
    public long getEndTime() {
        return startTime + duration;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Example: a startTime of 1000 with a countdown of 300 gives 700. Banners have a countdown of
     * 0, so for them this equals startTime.
     */
    public long getCountdownStart() {
        return startTime - countdown;
    }
}
