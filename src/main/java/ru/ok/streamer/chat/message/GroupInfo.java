/*
 * Group author of a chat message, built from a JSON object and passed between Android components
 * as a Parcelable. parse fills absent keys with empty strings and wraps a right-to-left name in
 * direction marks. The Parcel constructor and writeToParcel read and write the four strings in the
 * same order.
 */
package ru.ok.streamer.chat.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.ok.streamer.text.TextDirection;

public class GroupInfo implements Parcelable {
    public final String groupId;
    public final String groupName;
    public final String photoUrl;
    public final String profileUrl;

    private GroupInfo(String groupId, String groupName, String photoUrl, String profileUrl) {
        this.groupId = groupId;
        // A name starting with a Hebrew or Arabic character gets direction marks, e.g. an Arabic
        // group name is stored wrapped while a Latin one is stored unchanged.
        this.groupName = TextDirection.wrapRtl(groupName);
        this.photoUrl = photoUrl;
        this.profileUrl = profileUrl;
    }

    public static GroupInfo parse(JSONObject json) {
        // No groupInfo object means no group author; TextMessage relies on this null.
        if (json == null) {
            return null;
        }
        // optString gives "" for a missing key, so the fields are never null after parse.
        String groupId = json.optString("id");
        String groupName = json.optString("name");
        String photoUrl = json.optString("photoUrl");
        String profileUrl = json.optString("profileUrl");

        return new GroupInfo(groupId, groupName, photoUrl, profileUrl);
    }

    protected GroupInfo(Parcel in) {
        // Reads back the already-wrapped name as is, so unparcelling adds no second set of marks.
        groupId = in.readString();
        groupName = in.readString();
        photoUrl = in.readString();
        profileUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(photoUrl);
        dest.writeString(profileUrl);
    }

    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
