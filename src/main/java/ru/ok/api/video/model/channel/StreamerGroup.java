/*
 * Pairs a user with the user's channel and can travel in a Parcel; the owner id is the user's uid,
 * or null without a user. writeToParcel writes the user before the channel, and CREATOR reads them
 * in that order, each with the class loader of its own type. Either value may be null.
 */
package ru.ok.api.video.model.channel;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.model.User;

/**
 * A user with the user's channel.
 */
public class StreamerGroup extends FeedItem implements Parcelable {
    private final User user;

    public StreamerGroup(User user, Channel2 channel) {
        super(channel);
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getOwnerId() {
        return user == null ? null : user.uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(channel, flags);
    }

    public static final Creator<StreamerGroup> CREATOR = new Creator<StreamerGroup>() {
        @Override
        public StreamerGroup createFromParcel(Parcel source) {
            User user = source.readParcelable(User.class.getClassLoader());
            Channel2 channel = source.readParcelable(Channel2.class.getClassLoader());
            return new StreamerGroup(user, channel);
        }

        @Override
        public StreamerGroup[] newArray(int size) {
            return new StreamerGroup[size];
        }
    };
}
