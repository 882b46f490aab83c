package ru.ok.api.search.model;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Video;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;

/**
 * One section of a quick search answer (users, groups, live or recorded videos) with its paging anchor.
 */
public final class SearchItem {
    public final EntityType type;
    public final String anchor;
    public final boolean hasMore;
    public final List<User> users = new ArrayList<>();
    public final List<SimpleUser> groups = new ArrayList<>();
    /** Videos of a VIDEO_LIVE section. */
    public final List<Video> live = new ArrayList<>();
    /** Videos of a VIDEO section. */
    public final List<Video> videos = new ArrayList<>();

    public SearchItem(EntityType type, String anchor, boolean hasMore) {
        this.type = type;
        this.anchor = anchor;
        this.hasMore = hasMore;
    }

    /** This item is the page after the previous one: the previous entries go first. */
    public void merge(SearchItem prev) {
        users.addAll(0, prev.users);
        groups.addAll(0, prev.groups);
        live.addAll(0, prev.live);
        videos.addAll(0, prev.videos);
    }
}
