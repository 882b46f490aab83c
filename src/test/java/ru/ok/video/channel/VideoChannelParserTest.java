/*
 * Feeds VideoChannelParser.parseChannel a JsonBody with status 200 and checks the own channel and
 * the per-group channels it returns. It does this first for a batched response, then for the
 * single-object form with no channels.
 */
package ru.ok.video.channel;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.ok.api.video.model.channel.GroupList;
import ru.ok.json.JsonBody;

/** The channel family: a user's channel with the channels of the groups the user runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChannelParserTest {

    @Test
    public void ownChannelAndGroupChannelsPairedByOwner() throws Exception {
        // Channels come from video_getChannel_response and groups from group_getInfo_response; c1
        // belongs to u1, c2 to g2, and g1 owns none.
        String body = "{\"video_getChannel_response\":["
                + "{\"channels\":[{\"id\":\"c1\",\"owner_id\":\"u1\",\"subscribed\":true,\"subscriber_count\":5}]},"
                + "{\"channels\":[{\"id\":\"c2\",\"owner_id\":\"g2\",\"total_views\":9}]}],"
                + "\"group_getInfo_response\":[{\"uid\":\"g1\",\"name\":\"One\"},{\"uid\":\"g2\",\"name\":\"Two\"}]}";
        GroupList list = VideoChannelParser.parseChannel(new JsonBody(200, body));

        assertEquals("c1", list.channel.id);
        assertTrue(list.channel.subscribed);
        assertEquals(5, list.channel.subscribersCount);
        // One item per listed group, in group order, each matched to the channel whose owner_id
        // equals its uid.
        assertEquals(2, list.items.size());
        // g1 has no channel: it gets an empty one
        assertEquals("g1", list.items.get(0).getGroup().uid);
        assertNull(list.items.get(0).channel.id);
        assertEquals("c2", list.items.get(1).channel.id);
        assertEquals(9, list.items.get(1).channel.viewsCount);
    }

    @Test
    public void singlePageFormAndNoChannels() throws Exception {
        // Here video_getChannel_response is an object, not an array, and there is no group list.
        GroupList list = VideoChannelParser.parseChannel(new JsonBody(200,
                "{\"video_getChannel_response\":{\"channels\":[]}}"));
        assertNull(list.channel.id);
        assertTrue(list.items.isEmpty());
    }
}
