/*
 * Holds one selectable profile entry of a profile link annotation: an id, a display name, an
 * avatar Uri and selected and enabled flags, plus an expanded flag used only in memory. The parcel
 * constructor and writeToParcel must keep the same field order, and CREATOR wires the parcel
 * constructor into Android's Parcelable machinery.
 */
package ru.ok.video.annotations.model.profile;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.item.AnnotationItem;

public class ProfileLinkItem implements Parcelable, AnnotationItem {
    public String id;
    public String name;
    public Uri avatarUri;
    public boolean selected;
    public boolean enabled;

    /**
     * Not written by writeToParcel, so an item rebuilt from a Parcel always starts collapsed; the
     * transient keyword itself only affects Java serialization, not Parcel.
     */
    private transient boolean expanded = false;

    /**
     * Reads in exactly the order writeToParcel writes: id, name, avatar Uri, selected, enabled; a
     * change on one side must be made on the other.
     */
    protected ProfileLinkItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        avatarUri = in.readParcelable(Uri.class.getClassLoader());
        // Booleans travel as single bytes; any nonzero byte reads back as true.
        selected = in.readByte() != 0;
        enabled = in.readByte() != 0;
    }

    public ProfileLinkItem(String id, String name, Uri avatarUri, boolean selected, boolean isEnabled) {
        this.id = id;
        this.name = name;
        this.avatarUri = avatarUri;
        this.selected = selected;
        enabled = isEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(avatarUri, flags);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    @Override
    public String getTitle() {
        // The AnnotationItem title is the id field, not the display name, which callers get from
        // getName.
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getAvatarUri() {
        return avatarUri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public static final Parcelable.Creator<ru.ok.video.annotations.model.profile.ProfileLinkItem> CREATOR = new Parcelable.Creator<ru.ok.video.annotations.model.profile.ProfileLinkItem>() {
        public ru.ok.video.annotations.model.profile.ProfileLinkItem readProfileLink(final Parcel in) {
            return new ru.ok.video.annotations.model.profile.ProfileLinkItem(in);
        }

        public ru.ok.video.annotations.model.profile.ProfileLinkItem[] createProfileLinkArray(final int size) {
            return new ru.ok.video.annotations.model.profile.ProfileLinkItem[size];
        }

        @Override
        public ru.ok.video.annotations.model.profile.ProfileLinkItem createFromParcel(final Parcel source) {
            return readProfileLink(source);
        }

        @Override
        public ru.ok.video.annotations.model.profile.ProfileLinkItem[] newArray(final int size) {
            return createProfileLinkArray(size);
        }
    };
}
