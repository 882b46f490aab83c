package ru.ok.feed.stream.model;

import java.util.List;

import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.Profile;

/**
 * One entry of the news feed (FeedItemParser), where T is the element type of entries (the videos
 * the entry is about). Lists are never null when built by the parser.
 */
public class FeedPage<T> {

    public final FeedType type;
    public final long timestamp;
    public final List<Profile> owners;
    public final List<Profile> actors;
    public final List<Profile> authors;
    public final List<Comment> comments;
    /** Token to hide the entry with (DeleteFeedOperation). */
    public final String deleteId;
    /** Opaque stat info sent back with click stats. */
    public final String statInfo;
    public final DiscussionInfo discussion;
    public final List<T> entries;

    public FeedPage(FeedType type, long timestamp, List<Profile> owners, List<Profile> actors, List<Profile> authors,
                    List<Comment> comments, String deleteId, String statInfo,
                    DiscussionInfo discussion, List<T> entries) {
        this.type = type;
        this.timestamp = timestamp;
        this.owners = owners;
        this.actors = actors;
        this.authors = authors;
        this.comments = comments;
        this.deleteId = deleteId;
        this.statInfo = statInfo;
        this.discussion = discussion;
        this.entries = entries;
    }
}
