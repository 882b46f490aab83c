/*
 * Carries three lists (streams, users and groups) across Android component boundaries as a
 * Parcelable. writeToParcel flattens them in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two must change together.
 */
package ru.ok.a.p.c.bundle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ru.ok.api.video.model.Stream;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;

public class ChannelsBundle implements Parcelable {
    public final List<Stream> channels;
    public final List<User> users;
    public final List<SimpleUser> groups;

    public ChannelsBundle(List<Stream> channels, List<User> users, List<SimpleUser> groups) {
        this.channels = channels;
        this.users = users;
        this.groups = groups;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the parcel layout: channels, then users, then groups. A mismatch
        // with the constructor would feed one list's bytes to another type's CREATOR.
        dest.writeTypedList(this.channels);
        dest.writeTypedList(this.users);
        dest.writeTypedList(this.groups);
    }

    protected ChannelsBundle(Parcel in) {
        this.channels = in.createTypedArrayList(Stream.CREATOR);
        this.users = in.createTypedArrayList(User.CREATOR);
        this.groups = in.createTypedArrayList(SimpleUser.CREATOR);
    }

    public static final Creator<ChannelsBundle> CREATOR = new Creator<ChannelsBundle>() {
        @Override
        public ChannelsBundle createFromParcel(Parcel source) {
            return new ChannelsBundle(source);
        }

        @Override
        public ChannelsBundle[] newArray(int size) {
            return new ChannelsBundle[size];
        }
    };
}
