/*
 * Immutable-ish value for one photo or movie attached to a comment, built by AttachmentParser from
 * JSON and passed between Android components as a Parcelable. The parcel constructor and
 * writeToParcel must keep the same field order, with the type sent last as its enum ordinal.
 * parseById turns a JSON array into a map keyed by attachment id.
 */
package ru.ok.comments.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ok.comments.parser.AttachmentParser;

public class Attachment implements Parcelable {
    public final String id;
    public final String url;
    /**
     * Movie length as read from the JSON "duration" key; photo attachments are always built with
     * 0.
     */
    public final int duration;
    public final String videoId;

    /**
     * Unlike the other fields this one is not final, so it can be reassigned after construction.
     */
    public String photoId;
    public final AttachmentType type;


    public Attachment(AttachmentType type, String id, String photoId, String url, int duration, String videoId) {
        this.type = type;
        this.id = id;
        this.photoId = photoId;
        this.url = url;
        this.duration = duration;
        this.videoId = videoId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, photoId, url, duration,
     * videoId, type); reordering either side shifts every later value.
     */
    private Attachment(Parcel parcel) {
        id = parcel.readString();
        photoId = parcel.readString();
        url = parcel.readString();
        duration = parcel.readInt();
        videoId = parcel.readString();
        // The ordinal is an index into AttachmentType.values(), so reordering or inserting enum
        // constants changes how existing parcels decode.
        type = AttachmentType.values()[parcel.readInt()];
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.photoId);
        parcel.writeString(this.url);
        parcel.writeInt(this.duration);
        parcel.writeString(this.videoId);
        parcel.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel parcel) {
            return new Attachment(parcel);
        }

        @Override
        public Attachment[] newArray(int i) {
            return new Attachment[i];
        }
    };

    public enum AttachmentType {
        PHOTO,
        MOVIE
    }

    /**
     * Entries whose type is neither PHOTO nor MOVIE come back null from the parser and are
     * skipped; if two entries share an id the later one replaces the earlier in the map.
     */
    public static Map<String, Attachment> parseById(JSONArray jsonAttachments, String photoUrlFieldName) throws JSONException {
        Map<String, Attachment> result = new HashMap<>();
        for (int i = 0; i < jsonAttachments.length(); i++) {
            Attachment attachment = AttachmentParser.parseAttachment(jsonAttachments.getJSONObject(i), photoUrlFieldName);
            if (attachment != null) {
                result.put(attachment.id, attachment);
            }
        }
        return result;
    }
}
