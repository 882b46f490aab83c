/*
 * Holds one channel's catalog data and carries it between Android components in a Parcel. Most
 * fields are fixed at construction. The subscription flag, the live fields and the movie list can
 * change afterwards, and the copy constructor carries them over while replacing the subscriber
 * count and flag. writeToParcel and CREATOR must list the fields in the same order, because a
 * Parcel is read back strictly in sequence.
 */
package ru.ok.api.video.model.channel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Stream;

/**
 * A video channel (album) of a user or group, as the channel methods return it.
 */
public class Channel2 implements Parcelable {
    public final String id;
    public final String title;
    public final String provider;
    public final String iconUrl;
    public final String imageUrl;
    public final int totalMovies;
    public final int viewsCount;
    public boolean subscribed;
    public final int subscribersCount;
    public final String tags;
    public final String type;
    /** Id of the user or group that owns the channel. */
    public final String ownerId;

    /**
     * Set only after construction. The field constructor leaves them false and null, the copy
     * constructor takes them from its source, and CREATOR reads them from the parcel.
     */
    public boolean online;
    public String liveMovieId;
    /**
     * Null until setMovies or a parcel supplies a list; getMovies hides the null.
     */
    private List<Stream> movies;

    public Channel2(String id, String title, String provider, String iconUrl, String imageUrl, int totalMovies,
                    int viewsCount, boolean subscribed, int subscribersCount, String tags, String type, String ownerId) {
        this.id = id;
        this.title = title;
        this.provider = provider;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.totalMovies = totalMovies;
        this.viewsCount = viewsCount;
        this.subscribed = subscribed;
        this.subscribersCount = subscribersCount;
        this.tags = tags;
        this.type = type;
        this.ownerId = ownerId;
    }

    /**
     * A copy of source (which may be null) with a new subscription state, as after (un)subscribing.
     */
    public Channel2(Channel2 source, int subscribersCount, boolean subscribed) {
        // With a null source every field falls back to null or 0 and only the two given
        // subscription values remain, which the owner-only constructor relies on.
        this(source == null ? null : source.id, source == null ? null : source.title,
                source == null ? null : source.provider, source == null ? null : source.iconUrl,
                source == null ? null : source.imageUrl, source == null ? 0 : source.totalMovies,
                source == null ? 0 : source.viewsCount, subscribed, subscribersCount,
                source == null ? null : source.tags, source == null ? null : source.type,
                source == null ? null : source.ownerId);
        if (source != null) {
            online = source.online;
            liveMovieId = source.liveMovieId;
            // The list reference is shared with source, not copied, so changes made through either
            // object's getMovies show in both.
            movies = source.movies;
        }
    }

    /** Only a subscription state, for an owner whose channel is not known. */
    public Channel2(int subscribersCount, boolean subscribed) {
        this(null, subscribersCount, subscribed);
    }

    public void setMovies(List<Stream> movies) {
        this.movies = movies;
    }

    public List<Stream> getMovies() {
        // A null list yields a fresh empty list on each call, so elements added to it are not
        // stored; setMovies attaches a list.
        return movies == null ? new ArrayList<>() : movies;
    }

    @Override
    public String toString() {
        return "Channel2{" + id + ", owner=" + ownerId + ", subscribed=" + subscribed + ", " + subscribersCount + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(provider);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeInt(totalMovies);
        dest.writeInt(viewsCount);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeInt(subscribersCount);
        dest.writeString(tags);
        dest.writeString(type);
        dest.writeString(ownerId);
        dest.writeInt(online ? 1 : 0);
        dest.writeString(liveMovieId);
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so the null state survives the round trip.
        dest.writeTypedList(movies);
    }

    public static final Creator<Channel2> CREATOR = new Creator<Channel2>() {
        @Override
        public Channel2 createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads consume the parcel in exactly
            // the order writeToParcel wrote the first twelve values.
            Channel2 c = new Channel2(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), in.readInt(), in.readInt() == 1, in.readInt(), in.readString(),
                    in.readString(), in.readString());
            c.online = in.readInt() == 1;
            c.liveMovieId = in.readString();
            c.movies = in.createTypedArrayList(Stream.CREATOR);
            return c;
        }

        @Override
        public Channel2[] newArray(int size) {
            return new Channel2[size];
        }
    };
}
