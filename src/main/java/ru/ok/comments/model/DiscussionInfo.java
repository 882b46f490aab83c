/*
 * Parcelable record of a discussion's id, type and comment count, built by DiscussionInfoParser
 * and passed through parcels. Creation reads the three values in the same order writeToParcel
 * writes them.
 */
package ru.ok.comments.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DiscussionInfo implements Parcelable {

    public final String id;
    public final String type;
    public final int commentsCount;

    public DiscussionInfo(String id, String type, int commentCount) {
        this.id = id;
        this.type = type;
        this.commentsCount = commentCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeInt(this.commentsCount);
    }

    public static final Parcelable.Creator<DiscussionInfo> CREATOR =
            new Parcelable.Creator<DiscussionInfo>() {
        @Override
        public DiscussionInfo createFromParcel(Parcel dest) {
            // Java evaluates arguments left to right, so the reads run in the written order: id,
            // type, then the count.
            return new DiscussionInfo(dest.readString(), dest.readString(), dest.readInt());
        }

        @Override
        public DiscussionInfo[] newArray(int size) {
            return new DiscussionInfo[size];
        }
    };

    @Override
    public String toString() {
        // Only id and type appear in the string; commentsCount is left out.
        return "DiscussionInfo{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

}
