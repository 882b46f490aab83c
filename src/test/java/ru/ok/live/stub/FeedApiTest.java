package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import ru.ok.a.feed.parse.FeedListParser;
import ru.ok.a.stream.request.StreamDeleteRequest;
import ru.ok.a.stream.request.StreamGetRequest;
import ru.ok.api.Session;
import ru.ok.api.social.request.SubscribeChannelRequest;
import ru.ok.api.video.model.Video;
import ru.ok.feed.stream.model.FeedPage;

/** The feed (stream.get) follows channel subscriptions; a hidden item stays out of it. */
public class FeedApiTest extends ApiStubTestBase {

    private static List<FeedPage> feed(Session s) throws Exception {
        return new FeedListParser(call(s, new StreamGetRequest(20, "CONTENT,COMMENT", null, true, StreamGetRequest.ReasonType.USER_REQUEST))
                .getJsonObject()).parse().getData();
    }

    @Test
    public void subscribingBringsTheChannelsVideosIntoTheFeedUntilHidden() throws Exception {
        Session anna = session(signIn("anna", "anna-pass1"));
        assertTrue(feed(anna).stream().noneMatch(p -> p.deleteId.equals("feed:4004")));

        call(anna, new SubscribeChannelRequest("3004"));
        List<FeedPage> feed = feed(anna);
        FeedPage item = feed.stream().filter(p -> p.deleteId.equals("feed:4004")).findFirst().get();
        assertEquals("4004", ((Video) item.entries.get(0)).id);

        call(anna, new StreamDeleteRequest(item.deleteId));
        assertTrue(feed(anna).stream().noneMatch(p -> p.deleteId.equals("feed:4004")));
    }
}
