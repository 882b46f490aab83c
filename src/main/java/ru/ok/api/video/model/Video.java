package ru.ok.api.video.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.places.place.Place;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.sharing.VideoInfo;

/**
 * A video of a list, feed or search (VideoJsonParser), with its owner, group and place resolved.
 */
public final class Video implements Parcelable {
    public final String id;
    public final String contentType;
    public String title;
    public final int duration;
    public final long created;
    /** Owning group, null for a user's video. */
    public final SimpleUser group;
    public final User owner;
    public final int commentsCount;
    public final String collage;
    public final int totalViews;
    public final int dailyViews;
    public final String permalink;
    public final LikeInfo likeInfo;
    public final VideoInfo liveInfo;
    public final MovieStatus status;
    public Place place;
    public final int width;
    public final int height;
    public final VideoUrls urls;
    public final DiscussionInfo discussion;
    public final Broadcast liveStats;
    /** Base thumbnail url, null when the API sent none. */
    public String baseThumbnailUrl;
    /** Filled after construction (VideoJsonParser.addThumbnails), smallest first. */
    public final List<MovieTag> thumbnails = new ArrayList<>();
    /** Set by a list while its delete request runs (the card shows a progress mark). */
    public boolean deleting;
    /** Set by the loader of the top catalog for the videos it delivers. */
    public boolean top;

    public Video(String id, String contentType, String title, int duration, long created, SimpleUser group,
                 User owner, int commentsCount, String collage, int totalViews, int dailyViews, String permalink,
                 LikeInfo likeInfo, VideoInfo liveInfo, MovieStatus status, Place place, int width, int height,
                 VideoUrls urls, DiscussionInfo discussion, Broadcast liveStats, String baseThumbnailUrl) {
        this.id = id;
        this.contentType = contentType;
        this.title = title;
        this.duration = duration;
        this.created = created;
        this.group = group;
        this.owner = owner;
        this.commentsCount = commentsCount;
        this.collage = collage;
        this.totalViews = totalViews;
        this.dailyViews = dailyViews;
        this.permalink = permalink;
        this.likeInfo = likeInfo;
        this.liveInfo = liveInfo;
        this.status = status;
        this.place = place;
        this.width = width;
        this.height = height;
        this.urls = urls;
        this.discussion = discussion;
        this.liveStats = liveStats;
        this.baseThumbnailUrl = baseThumbnailUrl;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Video(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readLong(),
                in.readParcelable(SimpleUser.class.getClassLoader()), in.readParcelable(User.class.getClassLoader()),
                in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString(),
                in.readParcelable(LikeInfo.class.getClassLoader()), in.readParcelable(VideoInfo.class.getClassLoader()),
                (MovieStatus) in.readSerializable(), in.readParcelable(Place.class.getClassLoader()), in.readInt(), in.readInt(),
                in.readParcelable(VideoUrls.class.getClassLoader()), in.readParcelable(DiscussionInfo.class.getClassLoader()),
                in.readParcelable(Broadcast.class.getClassLoader()), in.readString());
        in.readTypedList(thumbnails, MovieTag.CREATOR);
        deleting = in.readInt() != 0;
        top = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(contentType);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeLong(created);
        dest.writeParcelable(group, flags);
        dest.writeParcelable(owner, flags);
        dest.writeInt(commentsCount);
        dest.writeString(collage);
        dest.writeInt(totalViews);
        dest.writeInt(dailyViews);
        dest.writeString(permalink);
        dest.writeParcelable(likeInfo, flags);
        dest.writeParcelable(liveInfo, flags);
        dest.writeSerializable(status);
        dest.writeParcelable(place, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeParcelable(urls, flags);
        dest.writeParcelable(discussion, flags);
        dest.writeParcelable(liveStats, flags);
        dest.writeString(baseThumbnailUrl);
        dest.writeTypedList(thumbnails);
        dest.writeInt(deleting ? 1 : 0);
        dest.writeInt(top ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOnline() {
        return status == MovieStatus.ONLINE;
    }

    public boolean isLive() {
        return isOnline() || liveInfo != null;
    }

    public boolean isTop() {
        return top;
    }

    /** This video's thumbnail for the given width (see selectTag). */
    public MovieTag getTag(int width) {
        return selectTag(thumbnails, width);
    }

    /**
     * The smallest thumbnail at least width wide, else the widest one; null for none. Tags are
     * kept smallest first.
     */
    public static MovieTag selectTag(List<MovieTag> tags, int width) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        MovieTag best = null;
        for (MovieTag tag : tags) {
            if (tag.width >= width && (best == null || tag.width < best.width)) {
                best = tag;
            }
        }
        if (best == null) {
            for (MovieTag tag : tags) {
                if (best == null || tag.width > best.width) {
                    best = tag;
                }
            }
        }
        return best;
    }

    /** The base thumbnail when there is one, else the largest thumbnail, else null. */
    public String getPreviewUrl() {
        if (!TextUtils.isEmpty(baseThumbnailUrl)) {
            return baseThumbnailUrl;
        }
        return thumbnails.isEmpty() ? null : thumbnails.get(thumbnails.size() - 1).url;
    }

    /** The thumbnail to show as a background at the given width (see selectTag). */
    public MovieTag getBackground(int width) {
        return getTag(width);
    }

    /** The thumbnail of the given ones for the given width (see selectTag). */
    public static MovieTag getPhotoSize(List<MovieTag> thumbnails, int width) {
        return selectTag(thumbnails, width);
    }

    /** One video whatever list it came in: lists drop a page's repeats with removeAll. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Video && TextUtils.equals(id, ((Video) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Video{" + id + ", " + status + ", " + title + '}';
    }
}
