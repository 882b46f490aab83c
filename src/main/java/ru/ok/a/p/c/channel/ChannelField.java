/*
 * Lists the fields a caller can request for a video channel, each mapped to the exact name sent to
 * the server. The channel requests pass a set of these to FieldsBuilder, which builds the single
 * fields parameter.
 */
package ru.ok.a.p.c.channel;

import ru.ok.api.util.fields.FieldSpec;

public enum ChannelField implements FieldSpec {
    ID("id"),
    TITLE("title"),
    PROVIDER("provider"),
    ICON_URL("icon_url"),
    IMAGE_URL("image_url"),
    TOTAL_MOVIES("total_movies"),
    SUBSCRIBED("subscribed"),
    SUBSCRIBER_COUNT("subscriber_count"),
    TAGS("tags"),
    MOVIES_SYSTEM_TAGS("movies_system_tags"),
    MOVIES_TAGS("movies_tags"),
    TYPE("type"),
    OWNER_ID("owner_id"),
    LIVE_MOVIE("LIVE_MOVIE"),
    TOTAL_VIEWS("total_views");

    private final String name;

    private ChannelField(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getTableName() {
        return "video_channel";
    }
}
