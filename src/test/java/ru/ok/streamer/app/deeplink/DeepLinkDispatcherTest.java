/*
 * Feeds batches of links to one DeepLinkDispatcher whose listener, Recorder, writes each call it
 * gets as a short string, then compares that list with the expected calls in order. A link form
 * the dispatcher does not route, or a search link without a query, adds no entry, so the list can
 * be shorter than the batch: in the last test seven links give three calls.
 */
package ru.ok.streamer.app.deeplink;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The link grammar MainActivity routes by: which listener call each link form makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeepLinkDispatcherTest {

    /**
     * Shared by dispatch and Recorder; cleared at the start of each dispatch, so the returned list
     * holds only that batch's calls.
     */
    private final List<String> calls = new ArrayList<>();

    private List<String> dispatch(String... links) {
        calls.clear();
        Uri[] uris = new Uri[links.length];
        for (int i = 0; i < links.length; i++) {
            uris[i] = Uri.parse(links[i]);
        }
        // One dispatch call takes the whole batch; the expected lists follow the order of the
        // links.
        new DeepLinkDispatcher(new Recorder()).dispatch(RuntimeEnvironment.getApplication(), uris);
        return calls;
    }

    @Test
    public void pathLinksOpenTheirScreens() {
        // The video path matches regardless of case, since /LIVE/7 still gives a video call, and
        // both /oklive/map and /map open the map.
        assertEquals(Arrays.asList("video 42", "video 7", "group g1", "profile u9", "map", "map"),
                dispatch("https://ok.ru/video/42", "https://ok.ru/LIVE/7", "https://ok.ru/group/g1",
                        "https://ok.ru/profile/u9", "https://ok.ru/oklive/map", "https://ok.ru/map"));
    }

    @Test
    public void createLinkGivesHashtagAndFilter() {
        // The path segment becomes the hashtag with a leading #; a missing filter parameter
        // reaches the listener as null.
        assertEquals(Arrays.asList("create #summer sepia", "create #winter null"),
                dispatch("https://ok.ru/create/summer?filter=sepia", "https://ok.ru/create/winter"));
    }

    @Test
    public void searchNeedsAQuery() {
        // The query is taken from st.query; the bare /search link makes no call at all.
        assertEquals(Arrays.asList("search cats"),
                dispatch("https://ok.ru/search?st.query=cats", "https://ok.ru/search"));
    }

    @Test
    public void appSchemePagesAndUnknownLinks() {
        // Of the app scheme, only the map, start_stream and putin pages are routed; another page,
        // a missing page, an unknown oklive page and a three-segment path are all dropped.
        assertEquals(Arrays.asList("map", "stream", "putin"),
                dispatch("ok1234449920://open?page=map", "ok1234449920://open?page=start_stream",
                        "ok1234449920://open?page=putin", "ok1234449920://open?page=other",
                        "ok1234449920://open", "https://ok.ru/oklive/other", "https://ok.ru/a/b/c"));
    }

    private final class Recorder implements DeepLinkDispatcher.Listener {
        @Override
        public void startStream(Context context, Uri uri) {
            calls.add("stream");
        }

        @Override
        public void openVideo(Context context, Uri uri, String vid) {
            calls.add("video " + vid);
        }

        @Override
        public void openGroup(Context context, Uri uri, String groupName) {
            calls.add("group " + groupName);
        }

        @Override
        public void openProfile(Context context, Uri uri, String user) {
            calls.add("profile " + user);
        }

        @Override
        public void search(String query) {
            calls.add("search " + query);
        }

        @Override
        public void openMap(Context context, Uri uri) {
            calls.add("map");
        }

        @Override
        public void openCreate(Context context, Uri uri, String albumId, String filter) {
            calls.add("create " + albumId + " " + filter);
        }

        @Override
        public void openPutin(Context context, Uri uri) {
            calls.add("putin");
        }
    }
}
