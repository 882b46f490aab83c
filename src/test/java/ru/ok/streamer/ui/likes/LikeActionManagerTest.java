/*
 * Checks that LikeActionManager sends one request per subscription change. Setup wraps the HTTP
 * stack in a recorder that logs each request as url?body before passing it on, installs it through
 * a new ApiConfig, clears ApiClient's cached instance by reflection and saves a signed-in session.
 * Each step calls the manager, waits for the network threads to drain, then filters the log by API
 * method.
 */
package ru.ok.streamer.ui.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import ok.android.api.ApiConfig;
import ok.android.client.ApiClient;
import ru.ok.android.http.HttpStack;
import ru.ok.android.http.HttpUrlConnectionStack;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.executor.NetworkExecutor;

/** A subscription change goes to the server once, keyed as its request takes it (uid for a user, gid for a group). */
public class LikeActionManagerTest extends ApiStubTestBase {
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void signInAndRecordRequests() throws Exception {
        HttpStack recording = request -> {
            // A null body leaves nothing after the '?'; a form body puts its parameters there,
            // which is where uid=1002 and gid=2001 are matched.
            sent.add(request.url + "?" + (request.body == null ? "" : new String(request.body, "UTF-8")));
            return new HttpUrlConnectionStack().execute(request);
        };
        ApiConfig.instance = new ApiConfig(1, false, context(), recording, () -> recording, () -> { }, Throwable::printStackTrace, item -> { });
        Field client = ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        AccountUtils.saveSession(context(), signIn("anna", "anna-pass1"));
    }

    /** Waits until the network threads ran everything handed to them: all four then wait together here. */
    private static void networkDone() throws Exception {
        // Five parties, the four queued tasks plus this thread; the barrier trips only once all
        // four tasks run at the same time, after the work queued before them.
        CyclicBarrier all = new CyclicBarrier(5);
        for (int i = 0; i < 4; i++) {
            NetworkExecutor.execute(() -> {
                try {
                    all.await();
                } catch (Exception ignored) {
                }
            });
        }
        all.await(30, TimeUnit.SECONDS);
    }

    private List<String> sentTo(String method) {
        List<String> l = new ArrayList<>();
        // Plain substring match; the leading slash in "/subscribeByAlbumOwner" keeps the
        // unsubscribe request out of the subscribe count.
        for (String r : sent) if (r.contains(method)) l.add(r);
        return l;
    }

    @Test
    public void eachChangeIsSentOnce() throws Exception {
        LikeActionManager manager = LikeActionManager.getInstance();
        manager.subscribeUser("1002");
        networkDone();
        assertEquals(1, sentTo("/subscribeByAlbumOwner").size());
        assertTrue(sentTo("/subscribeByAlbumOwner").get(0).contains("uid=1002"));

        manager.unsubscribeUser("1002");
        networkDone();
        assertEquals(1, sentTo("/unsubscribeByAlbumOwner").size());

        manager.subscribeGroup("2001");
        networkDone();
        // Two, because the log still holds the user subscription from the first step; the group
        // one is the second entry.
        assertEquals(2, sentTo("/subscribeByAlbumOwner").size());
        assertTrue(sentTo("/subscribeByAlbumOwner").get(1).contains("gid=2001"));
    }
}
