/*
 * Checks CommentListParser on a single JSON comment. parseComment reads the id, the date, the like
 * summary and the comma-separated flag list, and resolves author_ref through the supplied
 * ref-to-User map. parseList takes no map, so the comments it returns have a null author.
 */
package ru.ok.comments.parser.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import ru.ok.comments.model.Comment;
import ru.ok.model.User;

/** The comments family: a comment with its likes, flags and author ref. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentListParserTest {

    /**
     * The flags "l,d" set the like and deleted flags but not the special one; with no attachments
     * field the list comes back empty rather than null.
     */
    private static final String COMMENT = "{\"id\":\"c1\",\"text\":\"hi\",\"date_ms\":9,\"author_id\":\"1\",\"author_ref\":\"user:1\","
            + "\"like_summary\":{\"count\":2,\"self\":true},\"attrs\":{\"flags\":\"l,d\"}}";

    @Test
    public void commentWithAuthorLikesAndFlags() throws Exception {
        User author = new User("1", "Ann", "Lee", null, 20, 0, Collections.emptyList(), null);
        // The map is keyed by the same ref string that appears in author_ref.
        Comment c = CommentListParser.parseComment(new JSONObject(COMMENT), Collections.singletonMap("user:1", author));
        assertEquals("c1", c.id);
        assertEquals(9L, c.dateMs);
        assertEquals(2, c.likeInfo.count);
        assertTrue(c.hasLikeFlag());
        assertTrue(c.hasDeletedFlag());
        assertFalse(c.hasSpecialFlag());
        // assertSame: the comment holds the map's User instance itself, not a copy built from the
        // JSON.
        assertSame(author, c.author);
        assertTrue(c.attachments.isEmpty());
    }

    @Test
    public void listHasNoAuthors() throws Exception {
        List<Comment> list = CommentListParser.parseList(new JSONArray("[" + COMMENT + "]"));
        assertEquals(1, list.size());
        assertNull(list.get(0).author);
    }
}
