/*
 * Describes a video's start and end times, an HLS URL, a read-only list of VideoUrl sources, a
 * chat server, a login string, a viewer count and two flags, and carries all of it through a
 * Parcel. Sources travel as a count followed by that many nested parcelables. findSourceByScheme
 * returns the first source whose URL scheme matches. broadcasting is not a constructor argument:
 * it starts false and is set afterwards, but it still goes into the parcel.
 */
package ru.ok.video.sharing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoInfo implements Parcelable {
    public final long startTime;
    public final long endTime;
    private final String hlsUrl;
    public final List<VideoUrl> sources;
    public final String chatServer;
    public final String loginString;
    public final int onlineViewers;
    public boolean donationsSupported;
    /** Whether the live stream is on air now, as a fresh video.get reports it. */
    public boolean broadcasting;

    public VideoInfo(long startTime, long endTime, String hlsUrl, List<VideoUrl> sources, String chatServer,
                     String loginString, int onlineViewers, boolean donationsSupported) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.hlsUrl = hlsUrl;
        // A null list stays null; a non-null list is kept as an unmodifiable view of the caller's
        // list.
        this.sources = sources != null ? Collections.unmodifiableList(sources) : null;
        this.chatServer = chatServer;
        this.loginString = loginString;
        this.onlineViewers = onlineViewers;
        this.donationsSupported = donationsSupported;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeString(this.hlsUrl);
        // Null and empty lists both write a count of 0, so an empty list comes back as null after
        // a round trip.
        dest.writeInt(sources == null ? 0 : sources.size());
        if (sources != null) {
            for (VideoUrl url : sources) {
                dest.writeParcelable(url, flags);
            }
        }
        dest.writeString(this.chatServer);
        dest.writeString(this.loginString);
        dest.writeInt(this.onlineViewers);
        // Both flags travel as 1 or 0 ints, and the reader treats only 1 as true.
        dest.writeInt(this.donationsSupported ? 1 : 0);
        dest.writeInt(this.broadcasting ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when sources is null or nothing matches. scheme must be non-null because equals
     * is called on it. A URL without a scheme parses to a null scheme and never matches.
     */
    public VideoUrl findSourceByScheme(String scheme) {
        if (sources == null) return null;
        for (VideoUrl url : sources) {
            if (scheme.equals(Uri.parse(url.getUrl()).getScheme())) {
                return url;
            }
        }
        return null;
    }

    public VideoInfo(Parcel in) {
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.hlsUrl = in.readString();
        int count = in.readInt();
        // A count of zero or less leaves sources null, which mirrors how the writer encodes a
        // missing list.
        if (count > 0) {
            List<VideoUrl> videoUrlList = new ArrayList<>(count);
            // VideoUrl's class loader lets readParcelable find VideoUrl.CREATOR for each entry.
            ClassLoader classLoader = VideoUrl.class.getClassLoader();
            for (int i = 0; i < count; i++) {
                videoUrlList.add(in.readParcelable(classLoader));
            }
            sources = Collections.unmodifiableList(videoUrlList);
        } else {
            sources = null;
        }
        this.chatServer = in.readString();
        this.loginString = in.readString();
        this.onlineViewers = in.readInt();
        this.donationsSupported = in.readInt() == 1;
        this.broadcasting = in.readInt() == 1;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
