/*
 * Drives the app's Firebase messaging service with pushes while anna is signed in against the API
 * stub. Each shown notification's tap intent is then followed into MainActivity to the screen it
 * opens. deliverAndTap builds the push bundle, runs the service on its own thread while pumping
 * the main looper, and requires exactly one notification with a large icon. The live-push tests
 * expect the player on the push's video. The comment test first posts boris's comment through the
 * API, so the events tab has an event to load.
 */
package ru.ok.streamer.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ok.android.client.ApiClient;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.request.ParamsRequest;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.run.StartApp;
import ru.ok.streamer.ui.feedback.FeedbackFragment;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.Screens;

/** Pushes while the app is in the background: each shows a notification whose tap opens its screen. */
@RunWith(AppTestRunner.class)
public class PushAppTest {
    private MainApplication app;

    @BeforeClass
    public static void startApi() throws Exception {
        // Started once for the class; the sign-in and API calls below go to this stub.
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void signedInAsAnna() throws Exception {
        app = Screens.signIn("anna", "anna-pass1");
    }

    /** Firebase hands the push to the app's messaging service on a background thread; the tapped notification's intent. */
    private Intent deliverAndTap(Map<String, String> data) throws Exception {
        Bundle message = new Bundle();
        // The sender is the app's own gcm_defaultSenderId resource; the data pairs are copied in
        // beside it as strings.
        message.putString("from", app.getString(R.string.gcm_defaultSenderId));
        for (Map.Entry<String, String> e : data.entrySet()) {
            message.putString(e.getKey(), e.getValue());
        }
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
        Thread firebase = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        firebase.start();
        // Joining in 50 ms steps and idling the main looper between them lets any work the service
        // posts to the main thread run while its thread is still alive.
        while (firebase.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            firebase.join(50);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(shown.getLargeIcon());
        // The tap is the notification's content PendingIntent; the tests start MainActivity with
        // its saved Intent.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /** Anna's live push of the video 4003, with the given fields besides; its tap opens the player on that video. */
    private void assertLivePushOpensThePlayer(Map<String, String> fields) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the extra fields are put into it;
        // a key given in fields replaces the base value.
        Map<String, String> data = new HashMap<>(Map.of("c", "1001", "type", "VideoNewLive", "vdid", "4003",
                "ltnk", "SUB", "msg", "Anna Petrova is live", "title", "Jazz evening live",
                "imageUrl", "https://api.ok.ru/img/user1001.png"));
        data.putAll(fields);
        Intent tap = deliverAndTap(data);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the push's vdid, 4003, as its movie id.
        assertEquals("4003", player.getStringExtra("EXTRA_MOVIE_ID"));
    }

    @Test
    public void newStreamPushOpensThePlayer() throws Exception {
        assertLivePushOpensThePlayer(Map.of("vcid", "3001"));
    }

    /** A live push without its vcid field still shows, and its tap opens the video. */
    @Test
    public void newStreamPushWithoutVcidStillShows() throws Exception {
        // An empty map leaves only the base fields, which have no vcid.
        assertLivePushOpensThePlayer(Map.of());
    }

    @Test
    public void commentPushOpensTheEvents() throws Exception {
        // boris comments on anna's video from his device; the server tells her app
        UserInfo boris = Screens.session("boris", "boris-pass2");
        // Boris's comment on movie 4001 is posted with a session API built from his UserInfo, so
        // the server holds the event that anna's events tab loads later.
        ApiClient.getInstance().execute(new ParamsRequest("discussions.addDiscussionComment").addParam("entityId", "4001")
                .addParam("entityType", "MOVIE").addParam("comment", "Nice walk!"), AccountUtils.createSessionApi(app, boris));

        // Unlike the live pushes, this Comment push names the commenter and the text but carries
        // no video id.
        Intent tap = deliverAndTap(Map.of("c", "1001", "type", "Comment", "userName", "Boris Ivanov",
                "msg", "Boris Ivanov commented: Nice walk!", "imageUrl", "https://api.ok.ru/img/user1002.png"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // the events tab, with the comment's event loaded from the server
        Screens.idleUntil(() -> StartApp.texts(main).contains("Boris Ivanov"));
        // The tap's screen is the events tab: a FeedbackFragment in the main content container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FeedbackFragment);
        // The collected texts are also the failure message, so a failing run shows what the screen
        // held.
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).toString().contains("Nice walk!"));
    }
}
