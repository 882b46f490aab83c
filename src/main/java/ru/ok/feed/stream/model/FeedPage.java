package ru.ok.feed.stream.model;

import java.util.List;

import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.feed.social.model.Feed;

/**
 * Holder for one loaded page, where T is the element type of list. Constructor arguments are
 * assigned as given, so any list may be null.
 */
public class FeedPage<T> {

    public final long ownerId;
    public final FeedType feedType;
    public final List<Feed> feeds;
    public final List<Feed> pinnedFeeds;
    public final List<Feed> hiddenFeeds;
    public final List<Comment> lastComments;
    public final String loadType;
    public final DiscussionInfo discussionInfo;
    public final List<T> list;
    public final String anchor;

    /**
     * Argument order differs from field order: feedType comes before ownerId, and anchor comes
     * before discussionInfo and list.
     */
    public FeedPage(FeedType feedType, long ownerId, List<Feed> feeds, List<Feed> pinnedFeeds, List<Feed> hiddenFeeds,
                    List<Comment> lastComments, String loadType, String anchor,
                    DiscussionInfo discussionInfo, List<T> list) {
        this.ownerId = ownerId;
        this.feedType = feedType;
        this.feeds = feeds;
        this.pinnedFeeds = pinnedFeeds;
        this.hiddenFeeds = hiddenFeeds;
        this.lastComments = lastComments;
        this.loadType = loadType;
        this.discussionInfo = discussionInfo;
        this.list = list;
        this.anchor = anchor;
    }
}
