/*
 * Maps one attachment JSON object to an Attachment, choosing by the exact "type" string; any other
 * type gives null.
 */
package ru.ok.comments.parser;

import org.json.JSONObject;

import ru.ok.comments.model.Attachment;

public final class AttachmentParser {

    public static Attachment parseAttachment(JSONObject jsonAttachment, String photoUrlFieldName) {
        // optString gives an empty string rather than null when "id" is missing.
        String id = jsonAttachment.optString("id");
        String type = jsonAttachment.optString("type");
        if ("PHOTO".equals(type)) {
            // Photos take their URL from the key the caller names, with duration 0 and no video
            // id.
            return new Attachment(Attachment.AttachmentType.PHOTO, id, jsonAttachment.optString("photo_id"), jsonAttachment.optString(photoUrlFieldName, null), 0, null);
        } else if ("MOVIE".equals(type)) {
            // Movies have no photo id; the URL comes from "thumbnail_url" and a missing duration
            // becomes 0.
            return new Attachment(Attachment.AttachmentType.MOVIE, id, null, jsonAttachment.optString("thumbnail_url", null), jsonAttachment.optInt("duration", 0), jsonAttachment.optString("video_id", null));
        } else {
            return null;
        }
    }
}
