/*
 * Holds one parsed comment together with display state: author profiles filled in after parsing, a
 * send status that starts as ok, and the last error. Flag checks test the comma-split flag tokens
 * that CommentListParser stores in flags.
 */
package ru.ok.comments.model;

import java.util.ArrayList;
import java.util.List;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.model.Profile;

public class Comment {
    public String id;
    public final String text;
    public final long dateMs;
    public final List<Attachment> attachments;
    public final LikeInfo likeInfo;
    public final ArrayList<String> flags;
    public final String authorId;
    public final String authorType;
    /**
     * The reply fields are not final, unlike most of the content fields, so they can be set after
     * construction.
     */
    public String replyToType;
    public String replyToId;
    public String replyToCommentId;

    /**
     * Not set by the constructor; CommentListParser fills it from the author map when one is
     * given, otherwise it stays null.
     */
    public Profile author;
    public Profile replyAuthor;

    /**
     * Every new comment starts as ok; the sending and error values have to be set by other code.
     */
    public CommentStatus status = CommentStatus.ok;
    /**
     * Holds the failure paired with the error status; it is null unless assigned.
     */
    public Exception error;

    public enum CommentStatus{
        ok, sending, error
    }

    public Comment(String id, String text, long dateMs, List<Attachment> attachments, LikeInfo likeInfo,
                   ArrayList<String> flags, String authorId, String authorType, String replyToType,
                   String replyToId, String replyToCommentId) {
        this.id = id;
        this.text = text;
        this.dateMs = dateMs;
        this.attachments = attachments;
        this.likeInfo = likeInfo;
        this.flags = flags;
        this.authorId = authorId;
        this.authorType = authorType;
        this.replyToType = replyToType;
        this.replyToId = replyToId;
        this.replyToCommentId = replyToCommentId;
    }

    /**
     * Each flag check is an exact match against one whole token of the flags list, so the same
     * letter inside a longer token does not count.
     */
    public boolean hasLikeFlag() {
        return flags.contains("l");
    }

    public boolean hasSpecialFlag() {
        return flags.contains("s");
    }

    public boolean hasDeletedFlag() {
        return flags.contains("d");
    }
}
