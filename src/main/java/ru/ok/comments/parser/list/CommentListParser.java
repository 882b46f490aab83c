/*
 * Builds Comment objects from JSON, one at a time or for a whole array. parseComment reads the
 * plain fields, the attachments, like summary and comma-separated flags, then links the author
 * from an optional map keyed by author ref. parseList passes no map, so its comments keep a null
 * author.
 */
package ru.ok.comments.parser.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.a.like.parse.LikeInfoParser;
import ru.ok.comments.model.Attachment;
import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.AttachmentParser;
import ru.ok.model.User;
import ru.ok.response.JsonHolder;

public class CommentListParser extends JsonHolder<Comment> {

    public static List<Comment> parseList(JSONArray jsonArray) throws JSONException {
        List<Comment> comments = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // With a null map the author lookup is skipped.
            comments.add(parseComment(jsonArray.getJSONObject(i), null));
        }
        return comments;
    }

    public static Comment parseComment(JSONObject jsonObject, Map<String, User> authors) {
        // Missing string keys read as empty strings and a missing "date_ms" as 0, so a comment is
        // always built even from sparse JSON.
        String id = jsonObject.optString("id");
        String text = jsonObject.optString("text");
        Long dateMs = jsonObject.optLong("date_ms");
        String authorId = jsonObject.optString("author_id");
        String authorType = jsonObject.optString("author_type");
        String replyToCommentId = jsonObject.optString("reply_to_comment_id");
        String replyToType = jsonObject.optString("reply_to_type");
        String replyToId = jsonObject.optString("reply_to_id");

        String authorRef = jsonObject.optString("author_ref");

        JSONArray jsonAttachments = jsonObject.optJSONArray("attachments");
        List<Attachment> attachments;
        if (jsonAttachments != null) {
            // Capacity is the raw count; unknown attachment types are dropped, so the list may end
            // up shorter.
            attachments = new ArrayList<>(jsonAttachments.length());
            for (int i = 0; i < jsonAttachments.length(); i++) {
                // An empty field name is passed for the photo URL key.
                Attachment attachment = AttachmentParser.parseAttachment(jsonAttachments.optJSONObject(i), "");
                if (attachment != null) {
                    attachments.add(attachment);
                }
            }
        } else {
            // The shared empty list cannot be modified, so callers must not add to attachments
            // when the JSON had none.
            attachments = Collections.emptyList();
        }
        LikeInfo likeInfo = new LikeInfoParser(jsonObject.optJSONObject("like_summary")).parse();

        JSONObject attrs = jsonObject.optJSONObject("attrs");
        ArrayList<String> flags = new ArrayList<>();
        if (attrs != null) {
            // Passing null as the fallback tells a missing "flags" key apart from an empty one.
            String flagsStr = attrs.optString("flags", null);
            if (flagsStr != null) {
                // Example: "l,d" becomes ["l", "d"]; an empty string yields one empty token. The
                // copy is needed because Arrays.asList returns a fixed-size list.
                flags = new ArrayList<>(Arrays.asList(flagsStr.split(",")));
            }
        }
        Comment comment = new Comment(id, text, dateMs, attachments, likeInfo, flags, authorId, authorType, replyToType, replyToId, replyToCommentId);

        if(authors != null) {
            // An absent ref reads as an empty string, and any ref not in the map gives a null
            // author.
            comment.author = authors.get(authorRef);
        }
        return comment;
    }

    protected CommentListParser() {
        super(null);
    }

    @Override
    public Comment parse() {
        return parseComment(json, null);
    }
}
