/*
 * An immutable record of one feed action: its type, the acting user, a timestamp, an optional
 * comment and the content acted on, all set once through public final fields.
 */
package ru.ok.feed.channelevent.model;

import ru.ok.comments.model.Comment;
import ru.ok.model.User;

/**
 * Describe event from user feed
 *
 * @param <T> type of content
 */
public class FeedEvent<T> {
    public final EventType type;
    public final User user;
    public final long timestamp;
    public final T content;
    public final Comment comment;

    /**
     * The arguments put comment before content, which is not the order of the fields, so check
     * callers when changing the signature.
     */
    public FeedEvent(EventType type, User user, long timestamp, Comment comment, T content) {
        this.type = type;
        this.user = user;
        this.timestamp = timestamp;
        this.content = content;
        this.comment = comment;
    }
}
