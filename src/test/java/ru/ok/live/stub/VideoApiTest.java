package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import ru.ok.a.p.b.videosearch.VideoListParser;
import ru.ok.a.p.video.VideoDeleteRequest;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.api.Session;
import ru.ok.api.video.model.Video;
import ru.ok.video.live.CreateLiveVideoRequest;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.video.stream.StreamInfoParser;

/** Going live and reading the stream back through the app's video requests and parsers. */
public class VideoApiTest extends ApiStubTestBase {

    private static List<Video> get(Session s, String vid) throws Exception {
        return new VideoListParser(call(s, new VideoGetRequest(Collections.singletonList(vid), VideoGetRequest.VideoField.values())).getJsonObject(),
                null, null).parse();
    }

    @Test
    public void createdStreamIsReadableLiveUntilDeleted() throws Exception {
        Session boris = session(signIn("boris", "boris-pass2"));
        ShareInfo stream = StreamInfoParser.INSTANCE.parseStreamInfo(call(boris,
                new CreateLiveVideoRequest("Evening stream", null, true, false, null, Privacy.PUBLIC, null, false, true)));
        assertNotNull(stream.id);
        assertTrue(stream.tags.get(0).startsWith("rtmp://"));

        List<Video> videos = get(boris, stream.id);
        assertEquals(1, videos.size());
        assertEquals("Evening stream", videos.get(0).title);
        assertNotNull(videos.get(0).liveInfo);

        call(boris, new VideoDeleteRequest(stream.id));
        assertTrue(get(boris, stream.id).isEmpty());
    }
}
