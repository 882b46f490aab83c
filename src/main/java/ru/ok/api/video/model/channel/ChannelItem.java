/*
 * Carries a catalog channel and its owner through a Parcel. Each public constructor fixes which of
 * group and user is set and leaves the other null. The private constructor, also used by CREATOR,
 * takes both values as read. writeToParcel writes channel, group and user in that order, and
 * CREATOR reads them back in the same order with this class's loader.
 */
package ru.ok.api.video.model.channel;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.model.SimpleUser;
import ru.ok.model.User;

/**
 * A catalog channel with its owner: a group or a user (the other is null). It travels to the
 * channel screen in a Bundle.
 */
public class ChannelItem implements Parcelable {
    public final Channel2 channel;
    public final SimpleUser group;
    public final User user;

    public ChannelItem(Channel2 channel, SimpleUser group) {
        this(channel, group, null);
    }

    public ChannelItem(Channel2 channel, User user) {
        this(channel, null, user);
    }

    private ChannelItem(Channel2 channel, SimpleUser group, User user) {
        this.channel = channel;
        this.group = group;
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public SimpleUser getSimpleUser() {
        return group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null, so the unused owner slot is written as a null entry and
        // read back as null.
        dest.writeParcelable(channel, flags);
        dest.writeParcelable(group, flags);
        dest.writeParcelable(user, flags);
    }

    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            ClassLoader cl = ChannelItem.class.getClassLoader();
            return new ChannelItem(in.readParcelable(cl), in.readParcelable(cl), in.readParcelable(cl));
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };
}
