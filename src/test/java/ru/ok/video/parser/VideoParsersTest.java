/*
 * Parses one list-item JSON with VideoJsonParser.parseVideo, given a user map. It checks how the
 * owner, group, place, status, likes and thumbnails are resolved.
 */
package ru.ok.video.parser;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Video;
import ru.ok.model.User;

/** The video family: list items (VideoJsonParser). video.get objects (VideoParser) wait for the annotations parser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoParsersTest {

    private static final String VIDEO = "{\"id\":\"v1\",\"owner_id\":\"u1\",\"group_id\":\"g1\",\"status\":\"ONLINE\","
            + "\"title\":\"Live\",\"total_views\":7,\"url_hls\":\"https://v/hls\",\"url_high\":\"https://v/720\","
            + "\"like_summary\":{\"count\":3,\"self\":true},"
            + "\"hd_thumbnail_url\":\"https://t/hd\",\"thumbnail_url\":\"https://t/small\"}";

    @Test
    public void listItemResolvesOwnerAndPlace() throws Exception {
        User owner = new User("u1", "Ann", "Lee", null, 20, 0, Collections.emptyList(), null);
        Map<String, User> users = Collections.singletonMap("u1", owner);
        // Adds place_ref and swaps status for a value that is not a known status.
        JSONObject json = new JSONObject(VIDEO).put("place_ref", "place_42").put("status", "weird");
        // Only the user map holds entries; the third argument is null and the fourth is empty, so
        // g1 cannot be resolved.
        Video v = VideoJsonParser.parseVideo(json, users, null, Collections.emptyMap());
        // The owner is the very instance from the map.
        assertSame(owner, v.owner);
        assertNull(v.group);
        // The place_ prefix is stripped from place_42, leaving 42.
        assertEquals("42", v.place.id);
        // An unknown status becomes null rather than failing the parse.
        assertNull(v.status);
        assertEquals(3, v.likeInfo.count);
        // hd_thumbnail_url and thumbnail_url give one thumbnail each.
        assertEquals(2, v.thumbnails.size());
    }
}
