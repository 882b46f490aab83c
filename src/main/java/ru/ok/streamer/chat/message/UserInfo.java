/*
 * Holds a chat user's id, names, avatar URL and gender, built from JSON or from a Parcel. The
 * public constructor passes both names through TextDirection.wrapRtl. getFullName joins the names
 * lazily and caches the result in fullName, which the parcel also carries. Equality and hash code
 * use only userId, so two instances with the same id but different names count as one in sets and
 * maps.
 */
package ru.ok.streamer.chat.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.ok.streamer.text.TextDirection;

public final class UserInfo implements Parcelable {

    public final String userId;
    public final String firstName;
    public final String lastName;
    public final String avatarUrl;
    public final int gender;

    /**
     * Cache for getFullName; null until the first call, unless it was restored from a Parcel.
     */
    private String fullName;

    public UserInfo(String userId, String firstName, String lastName, String avatarUrl, int gender) {
        this.userId = userId;
        this.firstName = TextDirection.wrapRtl(firstName);
        this.lastName = TextDirection.wrapRtl(lastName);
        this.avatarUrl = avatarUrl;
        this.gender = gender;
    }

    public static UserInfo fromJson(String userId, JSONObject json) {
        // Returns null when the JSON is null or the id is null or empty, so callers must check.
        // NamesMessage drops such entries, while ConnectMessage keeps a null user.
        if (json == null || TextUtils.isEmpty(userId)) return null;

        String firstName = json.optString("firstName");
        String lastName = json.optString("lastName");
        String avatarUrl = json.optString("avatarUrl");
        int gender = json.optInt("gender");
        return new UserInfo(userId, firstName, lastName, avatarUrl, gender);
    }

    public boolean isGenderVisible() {
        return isVisibleGender(gender);
    }

    /**
     * Adds a single space only when both parts are non-empty. ("Ann","Lee") gives "Ann Lee",
     * ("Ann","") gives "Ann", and two empty or null parts give "".
     */
    public static String joinNames(String firstName, String lastName) {
        StringBuilder b = new StringBuilder();
        boolean first = TextUtils.isEmpty(firstName), last = TextUtils.isEmpty(lastName);
        if (!first) b.append(firstName);
        if (!first && !last) b.append(" ");
        if (!last) b.append(lastName);
        return b.toString();
    }

    public String getFullName() {
        // Computed on the first call and cached; later calls return the stored string.
        if (fullName == null) fullName = joinNames(firstName, lastName);
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInfo userInfo = (UserInfo) o;
        return userId.equals(userInfo.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.avatarUrl);
        dest.writeInt(this.gender);
        dest.writeString(this.fullName);
    }

    protected UserInfo(Parcel in) {
        this.userId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.avatarUrl = in.readString();
        this.gender = in.readInt();
        this.fullName = in.readString();
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public String toString() {
        return "WUser{" +
                "userId='" + userId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                '}';
    }

    /**
     * Only gender value 2 is hidden; every other value counts as visible, including the 0 that a
     * missing "gender" field yields.
     */
    public static boolean isVisibleGender(int gender) {
        return gender != 2;
    }
}
