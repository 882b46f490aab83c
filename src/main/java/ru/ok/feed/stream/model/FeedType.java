/*
 * Maps numeric feed type ids to enum constants through a SparseArray that is filled once when the
 * class loads. fromId falls back to UNKNOWN for any id that is not listed.
 */
package ru.ok.feed.stream.model;

import android.util.SparseArray;

public enum FeedType {
    UNKNOWN(0),
    FRIEND_ADD_NEW(20),
    BANNER(127),
    BANNER_MOB(129),
    BANNER_API(130),
    CUSTOM_PORTLET(131),
    GROUP_BANNER(132),
    USER_MEDIA_TOPIC_NEW_CREATED(430),
    USER_MEDIA_TOPIC_NEW_MARKED(431),
    USER_MEDIA_TOPIC_NEW_LIKED(432),
    USER_MEDIA_TOPIC_NEW_COMMENTED(513),
    USER_MEDIA_TOPIC_NEW_PHOTO_PINNED(435),
    GROUP_MEDIA_TOPIC_CREATED(436),
    CITY_MEDIA_TOPIC_CREATED(440),
    USER_MEDIA_TOPIC_NEW_VOTE_POLL(443),
    API_MEDIA_TOPIC_CREATED(445),
    MOVIE_LIKED(463),
    MOVIE_COMMENTED(514),
    PHOTO_ADDED(466),
    PHOTO_SET_AS_MAIN(464),
    PHOTOPIN(465),
    PHOTO_LIKE(467),
    PHOTO_COMMENTED(515),
    MOVIE_UPLOADED(471),
    PRESENT(475),
    MUSIC_ADDED(512),
    USER_ACHIEVEMENT(480),
    INTERNAL_ERROR(490),
    GROUP_PHOTO_COMPETITION(481),
    USER_MEDIA_TOPIC_NEW_PROPAGATED(482),
    GROUP_MEDIA_TOPIC_NEW_PROPAGATED(483);
    
    private static final SparseArray<FeedType> idMap;
    private final int id;

    static {
        idMap = buildIdMap();
    }

    /**
     * Each id must be unique. A repeated id throws IllegalArgumentException inside the static
     * initializer, which surfaces as ExceptionInInitializerError, so the enum fails to load.
     */
    private static SparseArray<FeedType> buildIdMap() {
        SparseArray<FeedType> map = new SparseArray(values().length);
        for (FeedType feedType : values()) {
            int id = feedType.id;
            if (map.get(id) != null) {
                throw new IllegalArgumentException("Duplicate feedTypes found with ID: " + id + " - " + feedType.name() + " and " + map.get(id).name());
            }
            map.put(id, feedType);
        }
        return map;
    }

    private FeedType(int id) {
        this.id = id;
    }

    public static FeedType fromId(int id) {
        // negative ids are signed bytes, map them back to 0..255
        if (id < 0) {
            id += 256;
        }
        FeedType feedType = idMap.get(id);
        return feedType == null ? UNKNOWN : feedType;
    }
}
