/*
 * Holds one song's id, name, author and picture URL, built either from JSON or from a Parcel.
 * fromJson returns null for a null object; LoginMessage and KaraokeMessage pass that null through
 * when "songInfo" is absent. Absent fields become 0 or empty strings.
 */
package ru.ok.streamer.chat.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class SongInfo implements Parcelable {

    public final long songId;
    /**
     * songName and pictureUrl are not final and may be reassigned after construction, unlike
     * songId and songAuthor.
     */
    public String songName;
    public final String songAuthor;
    public String pictureUrl;

    public SongInfo(long songId, String songName, String songAuthor, String pictureUrl) {
        this.songId = songId;
        this.songName = songName;
        this.songAuthor = songAuthor;
        this.pictureUrl = pictureUrl;
    }

    public static SongInfo fromJson(JSONObject json) {
        if (json == null) return null;
        long songId = json.optLong("songId");
        String songName = json.optString("songName");
        String songAuthor = json.optString("songAuthor");
        String pictureUrl = json.optString("pictureUrl");
        return new SongInfo(songId, songName, songAuthor, pictureUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the private Parcel constructor field for field. Swapping two
        // string writes would not fail; it would silently exchange the values on read.
        dest.writeLong(songId);
        dest.writeString(songName);
        dest.writeString(songAuthor);
        dest.writeString(pictureUrl);
    }

    public static final Creator<SongInfo> CREATOR = new Creator<SongInfo>() {
        @Override
        public SongInfo createFromParcel(Parcel source) {
            return new SongInfo(source);
        }

        @Override
        public SongInfo[] newArray(int size) {
            return new SongInfo[size];
        }
    };

    private SongInfo(Parcel in) {
        this.songId = in.readLong();
        this.songName = in.readString();
        this.songAuthor = in.readString();
        this.pictureUrl = in.readString();
    }
}
