/*
 * Holds one video's data as video.get delivers it: urls, status, live and discussion info, size
 * and annotations. The constructor sets the final fields, while thumbnails and owner are added
 * afterwards by other code. writeToParcel and the private Parcel constructor must handle the same
 * fields in the same order, ending with annotations, thumbnails and owner. ownerId, isLive and the
 * preview methods derive values from the stored fields without changing them.
 */
package ru.ok.api.video.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.User;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.sharing.VideoInfo;

/**
 * One video as video.get returns it (VideoParser): playback urls, live info, stats and annotations.
 */
public final class Stream implements Parcelable {
    public final String id;
    public final String contentType;
    public final String ownerUserId;
    public final String ownerGroupId;
    public final VideoUrls urls;
    public final MovieStatus status;
    public final LikeInfo likeInfo;
    public final VideoInfo liveInfo;
    public final String permalink;
    public final String title;
    public final int totalViews;
    public final int duration;
    public final DiscussionInfo discussionInfo;
    public final Broadcast broadcast;
    public final String urlChatArchive;
    public final long createdMs;
    public final String urlOrientations;
    public final int height;
    public final int width;
    public final double processingProgress;
    public final List<Annotation> annotations;
    /** The owner's profile, where a loader has resolved it; null otherwise. */
    public User owner;
    /** Filled after construction (VideoJsonParser.addThumbnails), smallest first. */
    public final List<MovieTag> thumbnails = new ArrayList<>();

    public Stream(String id, String contentType, String ownerUserId, String ownerGroupId, VideoUrls urls,
                  MovieStatus status, LikeInfo likeInfo, VideoInfo liveInfo, String permalink, String title,
                  int totalViews, int duration, DiscussionInfo discussionInfo, Broadcast broadcast,
                  String urlChatArchive, long createdMs, String urlOrientations, int height, int width,
                  double processingProgress, List<Annotation> annotations) {
        this.id = id;
        this.contentType = contentType;
        this.ownerUserId = ownerUserId;
        this.ownerGroupId = ownerGroupId;
        this.urls = urls;
        this.status = status;
        this.likeInfo = likeInfo;
        this.liveInfo = liveInfo;
        this.permalink = permalink;
        this.title = title;
        this.totalViews = totalViews;
        this.duration = duration;
        this.discussionInfo = discussionInfo;
        this.broadcast = broadcast;
        this.urlChatArchive = urlChatArchive;
        this.createdMs = createdMs;
        this.urlOrientations = urlOrientations;
        this.height = height;
        this.width = width;
        this.processingProgress = processingProgress;
        // A null annotation list becomes an empty one, so callers can iterate annotations without
        // a null check.
        this.annotations = annotations != null ? annotations : new ArrayList<>();
    }

    /** Owner id: the group when the video belongs to one, else the user. */
    public String ownerId() {
        // Example: an ownerGroupId of "" or null gives ownerUserId; any non-empty group id wins
        // even when a user id is also set.
        return TextUtils.isEmpty(ownerGroupId) ? ownerUserId : ownerGroupId;
    }

    public boolean isLive() {
        // Live when the status is ONLINE or, whatever the status, when urls holds a non-empty live
        // HLS url; a null urls counts as having no live url.
        return status == MovieStatus.ONLINE || (urls != null && !TextUtils.isEmpty(urls.urlLiveHls));
    }

    /** The largest thumbnail, or null when there is none. */
    /** The thumbnail for the given width (see Video.selectTag). */
    public MovieTag getPreview(int width) {
        // Delegates to Video.selectTag over this video's thumbnails: the smallest one at least
        // width wide, else the widest, and null when there are none.
        return Video.selectTag(thumbnails, width);
    }

    public String getPreviewUrl() {
        // The last element is the largest, since thumbnails are kept smallest first; an empty list
        // gives null.
        return thumbnails.isEmpty() ? null : thumbnails.get(thumbnails.size() - 1).url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(contentType);
        dest.writeString(ownerUserId);
        dest.writeString(ownerGroupId);
        dest.writeParcelable(urls, flags);
        // A null status is written as -1 and any other as its ordinal, so the reader must see the
        // same MovieStatus constant order.
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeParcelable(likeInfo, flags);
        dest.writeParcelable(liveInfo, flags);
        dest.writeString(permalink);
        dest.writeString(title);
        dest.writeInt(totalViews);
        dest.writeInt(duration);
        dest.writeParcelable(discussionInfo, flags);
        dest.writeParcelable(broadcast, flags);
        dest.writeString(urlChatArchive);
        dest.writeLong(createdMs);
        dest.writeString(urlOrientations);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeDouble(processingProgress);
        dest.writeList(annotations);
        dest.writeTypedList(thumbnails);
        dest.writeParcelable(owner, flags);
    }

    private Stream(Parcel in) {
        id = in.readString();
        contentType = in.readString();
        ownerUserId = in.readString();
        ownerGroupId = in.readString();
        // A single class loader, taken from Stream's own class, serves all nested Parcelables and
        // the annotation list.
        ClassLoader cl = Stream.class.getClassLoader();
        urls = in.readParcelable(cl);
        int s = in.readInt();
        // Reverses the -1 or ordinal encoding; a value beyond MovieStatus.values() would throw
        // ArrayIndexOutOfBoundsException.
        status = s < 0 ? null : MovieStatus.values()[s];
        likeInfo = in.readParcelable(cl);
        liveInfo = in.readParcelable(cl);
        permalink = in.readString();
        title = in.readString();
        totalViews = in.readInt();
        duration = in.readInt();
        discussionInfo = in.readParcelable(cl);
        broadcast = in.readParcelable(cl);
        urlChatArchive = in.readString();
        createdMs = in.readLong();
        urlOrientations = in.readString();
        height = in.readInt();
        width = in.readInt();
        processingProgress = in.readDouble();
        // annotations is final, so a new list is created here and filled in place by readList.
        annotations = new ArrayList<>();
        in.readList(annotations, cl);
        // thumbnails already exists from its field initialiser, so readTypedList appends into that
        // list; owner is then read last because it is written last.
        in.readTypedList(thumbnails, MovieTag.CREATOR);
        owner = in.readParcelable(cl);
    }

    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel in) {
            return new Stream(in);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };

    @Override
    public String toString() {
        return "Stream{" + id + ", " + status + ", " + title + '}';
    }
}
