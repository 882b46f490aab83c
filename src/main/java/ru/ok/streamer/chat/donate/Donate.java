/*
 * Represents one donation chat message, built from server JSON by fromJson or from a Parcel, and
 * written back with writeToParcel. fromJson reads sender, amount, text, image, lifetime and colors
 * leniently. It leaves ttl, the colors and the user null when they are absent or do not parse. It
 * also parses the same JSON object as a DonateStatus for the target and top lists. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and identity rests
 * on the timestamp alone.
 */
package ru.ok.streamer.chat.donate;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.ok.streamer.chat.message.Message2;

public final class Donate extends Message2 implements Parcelable {
    public final long ts;
    public final DonateStatus.DonateUser user;
    public final int amount;
    public String text;
    public final String imageUrl;
    public final Long ttl;
    public final Integer textColor;
    public final Integer backgroundColor;

    public final DonateStatus status;

    public static Donate fromJson(JSONObject donate) {
        int seq = donate.optInt("seq");
        long ts = donate.optLong("ts");
        int amount = donate.optInt("amount");
        String donateText = donate.optString("donateText");
        String imageUrl = donate.optString("imageUrl");

        Long ttl = null;
        // A missing or non-numeric ttl makes Long.decode throw, which leaves ttl null; decode also
        // accepts hex, so "0x3C" gives 60.
        String ttlStr = donate.optString("ttl");
        if (ttlStr != null) {
            try {
                ttl = Long.decode(ttlStr);
            } catch (Exception ignored) {
            }
        }

        Integer backgroundColor = null;
        // The string goes to Color.parseColor as given, with no '#' added as TextAnnotation does,
        // e.g. "#FF0000"; a rejected value leaves the color null.
        String backgroundColorStr = donate.optString("backgroundColor");
        if (backgroundColorStr != null) {
            try {
                backgroundColor = Color.parseColor(backgroundColorStr);
            } catch (Exception ignored) {
            }
        }

        Integer textColor = null;
        String textColorStr = donate.optString("textColor");
        if (textColorStr != null) {
            try {
                textColor = Color.parseColor(textColorStr);
            } catch (Exception ignored) {
            }
        }

        JSONObject jUserData = donate.optJSONObject("userData");
        // A missing userData gives a null user, which isAnonymous reports and which getUserName
        // and getUserAvatar turn into null.
        DonateStatus.DonateUser donateUser = jUserData != null ? new DonateStatus.DonateUser(jUserData) : null;

        return new Donate(seq, ts, donateUser, amount, donateText, imageUrl, ttl, textColor, backgroundColor, DonateStatus.fromJson(donate));
    }

    private Donate(int seq, long ts, DonateStatus.DonateUser user, int amount, String text, String imageUrl, Long ttl, Integer textColor, Integer backgroundColor, DonateStatus status) {
        super("DONATE", seq);
        this.ts = ts;
        this.user = user;
        this.text = text;
        this.amount = amount;
        this.imageUrl = imageUrl;
        this.ttl = ttl;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.status = status;
    }

    private Donate(Parcel source) {
        // seq is the first value writeToParcel writes, so it is read here before anything else.
        super("DONATE", source.readInt());

        ts = source.readLong();
        user = source.readParcelable(DonateStatus.DonateUser.class.getClassLoader());
        text = source.readString();
        amount = source.readInt();
        imageUrl = source.readString();

        String ttlStr = source.readString();
        // ttl travels as its decimal string, which Long.decode reads back to the same value.
        ttl = ttlStr != null ? Long.decode(ttlStr) : null;

        // Colors are written as decimal int strings
        String textColorStr = source.readString();
        textColor = textColorStr != null ? Integer.valueOf(textColorStr) : null;

        String bgrColorStr = source.readString();
        backgroundColor = bgrColorStr != null ? Integer.valueOf(bgrColorStr) : null;

        status = source.readParcelable(DonateStatus.class.getClassLoader());
    }

    public boolean isAnonymous() {
        return user == null;
    }

    public String getUserName() {
        return user != null ? user.getFullName() : null;
    }

    public String getUserAvatar() {
        return user != null ? user.avatarUrl : null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into 32 bits by XOR of its halves, the same mix Long.hashCode
        // uses, which keeps it consistent with equals.
        return (int)(ts ^ (ts >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Donate donate = (Donate)o;

        // Two donations with the same ts are equal even if their amount, user or text differ.
        return donate.ts == ts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeLong(ts);
        dest.writeParcelable(user, flags);
        dest.writeString(text);
        dest.writeInt(amount);
        dest.writeString(imageUrl);
        dest.writeString(ttl != null ? ttl.toString() : null);
        dest.writeString(textColor != null ? textColor.toString() : null);
        dest.writeString(backgroundColor != null ? backgroundColor.toString() : null);
        dest.writeParcelable(status, flags);
    }

    public static final Parcelable.Creator<Donate> CREATOR = new Parcelable.Creator<Donate>() {
        public Donate parseParcel(Parcel source) {
            return new Donate(source);
        }

        public Donate[] createArray(int size) {
            return new Donate[size];
        }

        @Override
        public Donate createFromParcel(Parcel source) {
            // Delegates through parseParcel to the private Parcel constructor.
            return parseParcel(source);
        }

        @Override
        public Donate[] newArray(int size) {
            return createArray(size);
        }
    };
}
