package ru.ok.feed.channelevent.parser;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

import ru.ok.a.like.request.LikeRequest;
import ru.ok.a.n.parser.response.UsersResponseParser;
import ru.ok.api.Session;
import ru.ok.feed.channelevent.model.EventType;
import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.feed.channelevent.request.FeedEventsRequest;
import ru.ok.feed.channelevent.request.UnreadEventsCountRequest;
import ru.ok.geo.Direction;
import ru.ok.live.stub.ApiStubTestBase;

/** A like on a user's video becomes an unread feedback event for that user, read by the app's feedback parser. */
public class FeedbackApiTest extends ApiStubTestBase {

    @Test
    public void likeOnMyVideoIsAnUnreadEventUntilRead() throws Exception {
        Session vera = session(signIn("vera", "vera-pass3"));
        call(vera, new FeedEventsRequest(100, null, Direction.FORWARD, FeedEventsRequest.FeedField.values())); // read what came before
        assertEquals(0, call(vera, new UnreadEventsCountRequest()).getJsonObject().optInt("count"));

        call(session(signIn("anna", "anna-pass1")), new LikeRequest("movie:4004"));
        assertEquals(1, call(vera, new UnreadEventsCountRequest()).getJsonObject().optInt("count"));

        JSONObject page = call(vera, new FeedEventsRequest(10, null, Direction.FORWARD, FeedEventsRequest.FeedField.values())).getJsonObject();
        FeedEvent<?> event = new FeedEventParser(page.getJSONArray("events").getJSONObject(0),
                new UsersResponseParser().parseAll(page.getJSONObject("entities")), new HashMap<>(), new HashMap<>()).parse();
        assertEquals(EventType.LIKE, event.type);
        assertEquals("1001", event.user.uid);
        assertEquals(0, call(vera, new UnreadEventsCountRequest()).getJsonObject().optInt("count"));
    }
}
