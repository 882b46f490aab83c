package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ok.android.client.ApiClient;
import ru.ok.a.p.video.VideoDeleteRequest;
import ru.ok.api.Session;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.Ui;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.camera.privacy.ConfigurePrivateStreamActivity;
import ru.ok.streamer.ui.camera.share.ShareActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.video.parser.VideoListParser;

/** Going live from the Go live tab: the create-stream form, the live state with its chat, the stop, the statistics. */
@RunWith(AppTestRunner.class)
public class GoLiveAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void goLiveAsOneselfChatThenStopForTheStatistics() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        CreateStreamFragment form = (CreateStreamFragment) CameraApp.choose(camera, 0);
        // the device's location fix: the nearest place names the stream while its title is left empty
        Location redSquare = new Location("gps");
        redSquare.setLatitude(55.7541);
        redSquare.setLongitude(37.6209);
        form.onLocationChanged(redSquare);
        waitFor(() -> "Red Square".equals(String.valueOf(((TextView) form.getView().findViewById(R.id.text_stream_name)).getHint())));
        // the camera screen's own controls, no window title bar over them; the unchecked Share box shows on the black form
        assertNull(camera.getSupportActionBar());
        CheckBox sharing = form.getView().findViewById(R.id.check_sharing);
        ColorStateList box = CompoundButtonCompat.getButtonTintList(sharing);
        assertTrue(!sharing.isChecked() && box != null && ColorUtils.calculateLuminance(box.getColorForState(sharing.getDrawableState(), 0)) > 0.5);
        // the share targets, under the screen's own toolbar: the VK row asks VK to sign in
        sharing.performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        LinearLayout targets = share.findViewById(R.id.container);
        assertNull(share.getSupportActionBar());
        assertTrue(targets.getTop() >= Ui.layout(share).findViewById(R.id.toolbar).getBottom());
        assertEquals(1, targets.getChildCount());
        targets.getChildAt(0).performClick();
        assertNotNull(shadowOf(share).getNextStartedActivity());
        share.finish();

        String vid = CameraApp.goLive(camera, form, "");
        // on air, the screen stays on
        assertTrue((camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Stream video = CameraApp.video(vid);
        assertEquals(MovieStatus.ONLINE, video.status);
        assertEquals("Red Square", video.title);

        Thread.sleep(2000); // Boris comes in 2 s into the stream
        CameraApp.Viewer boris = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid);
        RecyclerView viewers = camera.findViewById(R.id.viewers_recycler);
        waitFor(() -> viewers.getAdapter().getItemCount() == 1);
        long joined = System.currentTimeMillis();
        // the streamer is not counted among his viewers
        waitFor(() -> "1".equals(((TextView) camera.findViewById(R.id.views_counter).findViewById(R.id.views_count)).getText().toString()));
        boris.send(new JSONObject().put("type", "TEXT").put("seq", 2).put("text", "Hello from Kazan"));
        // the chat shows it (his join notice may be in the list for a while too)
        waitFor(() -> shown(camera, "Hello from Kazan"));

        Thread.sleep(1000); // he watches a while
        long stopped = System.currentTimeMillis();
        camera.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment stop = (DialogFragment) CameraApp.fragment(camera, "StreamFinishDialogFragment");
        ((AlertDialog) stop.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> CameraApp.fragment(camera, "ProcessStreamFragment") != null);
        Fragment process = CameraApp.fragment(camera, "ProcessStreamFragment");
        waitFor(() -> process.getChildFragmentManager().findFragmentByTag("StatisticFragment") != null
                && process.getView().findViewById(R.id.stats_content).getVisibility() == View.VISIBLE);
        assertEquals(MovieStatus.OK, CameraApp.video(vid).status);
        View stats = process.getView();
        assertEquals("1", count(stats, R.id.stats_comments));
        assertEquals("1", count(stats, R.id.stats_viewers_peak));
        // the viewer's time watched, as a duration: Boris's time in the chat, not the whole stream's
        String[] watched = count(stats, R.id.stats_view_time).split(":");
        int seconds = Integer.parseInt(watched[0]) * 60 + Integer.parseInt(watched[1]);
        assertTrue(seconds + " s", seconds >= (stopped - joined) / 1000 && seconds <= CameraApp.video(vid).duration / 1000 - 2);
        // the finished-stream screen as it shows: her name and the title over the statistics, each text clear of the
        // others, and no saving status beside them
        List<TextView> shown = new ArrayList<>();
        shownTexts(stats, shown);
        List<String> texts = new ArrayList<>();
        for (TextView text : shown) texts.add(text.getText().toString());
        assertEquals(Arrays.asList("Anna Petrova", "Red Square"), texts.subList(0, 2));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(camera.getString(R.string.stats_comments), "1")));
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(camera.getString(R.string.video_saving, ""))));
        for (TextView a : shown) {
            for (TextView b : shown) {
                assertTrue(a.getText() + " over " + b.getText(), a == b || !Rect.intersects(onScreen(a), onScreen(b)));
            }
        }
        // shared, it reads as an invitation to watch
        stats.findViewById(R.id.button_share).performClick();
        Intent shared = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch “Red Square”: " + video.permalink, shared.getStringExtra(Intent.EXTRA_TEXT));
        // deleted from this screen: gone from the server, no error shown, and the screen closes
        View delete = stats.findViewById(R.id.button_delete_video);
        assertTrue(delete.isShown());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) CameraApp.fragment(camera, "DeleteMovieFragmentDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(camera);
        waitFor(camera::isFinishing);
        assertNull(CameraApp.video(vid));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The texts a user sees in a view, in the order they are laid out. */
    private static void shownTexts(View view, List<TextView> shown) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) shown.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The streamer taps a viewer's messages: deletes one (gone for the viewer too), blocks him from another, then unblocks him. */
    @Test
    public void theStreamerDeletesAMessageAndBlocksItsWriter() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        String vid = CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Questions");
        CameraApp.Viewer boris = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid);
        boris.send(new JSONObject().put("type", "TEXT").put("seq", 2).put("text", "Cheap followers here"));
        boris.send(new JSONObject().put("type", "TEXT").put("seq", 3).put("text", "Nice stream"));
        waitFor(() -> shown(camera, "Cheap followers here") && shown(camera, "Nice stream"));
        String spam = boris.received.stream().filter(f -> f.optInt("seq") == 2).findFirst().get().optString("msgId");

        tap(camera, "Cheap followers here");
        ((View) Ui.find(Ui.layout(camera), camera.getString(R.string.delete_comment)).getParent()).performClick();
        waitFor(() -> !shown(camera, "Cheap followers here")
                && boris.received.stream().anyMatch(f -> "MSG_DEL".equals(f.optString("type")) && spam.equals(f.optString("msgId"))));

        tap(camera, "Nice stream");
        ((View) Ui.find(Ui.layout(camera), camera.getString(R.string.block_user)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the confirmation names him
        assertNotNull(Ui.find(Ui.layout(camera), "Boris Ivanov"));
        camera.findViewById(R.id.yes_button).performClick();
        waitFor(() -> chatBlockList().equals("[\"1002\"]"));

        // his message now offers to unblock him
        tap(camera, "Nice stream");
        ((View) Ui.find(Ui.layout(camera), camera.getString(R.string.unblock_user)).getParent()).performClick();
        waitFor(() -> chatBlockList().equals("[]"));

        // blocked again, his messages deleted too: they leave her list as well
        tap(camera, "Nice stream");
        ((View) Ui.find(Ui.layout(camera), camera.getString(R.string.block_user)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.switch_view).performClick();
        camera.findViewById(R.id.yes_button).performClick();
        waitFor(() -> chatBlockList().equals("[\"1002\"]") && !shown(camera, "Nice stream"));
        // unblocked again for this class's other tests, where he writes to her
        ApiStubTestBase.api("video.blockLiveChatUser", "buid", "1002", "block", "false", "session_key", ApiStubTestBase.sessionOf("anna", "anna-pass1"));
    }

    /** The users the streamer (anna) blocked in her chats, as the stand-in keeps them. */
    private static String chatBlockList() {
        try {
            return ApiStubTestBase.api("video.getLiveChatBlockList", "session_key", ApiStubTestBase.sessionOf("anna", "anna-pass1"))
                    .getJSONArray("uids").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a row of the chat shows this text, the newest in sight. */
    private static boolean shown(CameraCaptureActivity camera, String text) {
        ((RecyclerView) camera.findViewById(R.id.list)).scrollToPosition(0);
        Ui.layout(camera);
        return Ui.find(camera.findViewById(R.id.list), text) != null;
    }

    /** A tap on the bubble of the chat row that shows this text. */
    private static void tap(CameraCaptureActivity camera, String text) {
        Ui.layout(camera);
        ((View) Ui.find(camera.findViewById(R.id.list), text).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the group's members only, with comments and donations off. */
    @Test
    public void goLiveAsTheGroup() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        Fragment form = CameraApp.choose(camera, 1);
        choosePrivacy(camera, form, privacy -> {
            assertEquals(View.GONE, privacy.findViewById(R.id.privacy_custom).getVisibility());
            privacy.findViewById(R.id.privacy_friends).performClick();
        });
        form.getView().findViewById(R.id.check_allow_comments).performClick();
        form.getView().findViewById(R.id.check_allow_donates).performClick();

        String vid = CameraApp.goLive(camera, form, "Jazz night");
        Stream video = CameraApp.video(vid);
        assertEquals("2001", video.ownerGroupId);
        assertEquals("Jazz night", video.title);
        assertEquals(MovieStatus.ONLINE, video.status);
        // a member watches; her chat is read-only and takes no donations; others don't see the stream
        CameraApp.Viewer vera = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("vera", "vera-pass3")), vid);
        waitFor(() -> !vera.received.isEmpty());
        assertTrue(vera.received.get(0).getBoolean("messagesBlocked"));
        assertFalse(vera.live.getBoolean("ok_donates_support"));
        assertNull(CameraApp.video(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid));
    }

    /** For two selected people: the picker lists her friends, a typed name narrows it; only the two see the stream. */
    @Test
    public void goLiveToTwoSelectedPeople() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        Fragment form = CameraApp.choose(camera, 0);
        choosePrivacy(camera, form, privacy -> {
            privacy.findViewById(R.id.privacy_custom).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View picker = privacy.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            RecyclerView friends = picker.findViewById(R.id.list);
            waitFor(() -> friends.getChildCount() == 2);
            assertEquals(Arrays.asList("Boris Ivanov", "Vera Smirnova"), SignedInApp.texts(friends, R.id.name));
            assertEquals(Arrays.asList("0 subscribers", "1 subscriber"), SignedInApp.texts(friends, R.id.subs));
            friends.getChildAt(0).performClick();
            ((EditText) picker.findViewById(R.id.input_friends_search)).append("ver");
            waitFor(() -> friends.getChildCount() == 1);
            assertEquals(Collections.singletonList("Vera Smirnova"), SignedInApp.texts(friends, R.id.name));
            friends.getChildAt(0).performClick();
            privacy.onBackPressed(); // the picker closes
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(privacy.getString(R.string.selected_users, "Boris Ivanov, Vera Smirnova"),
                    ((TextView) privacy.findViewById(R.id.selected_users_label)).getText().toString());
        });

        String vid = CameraApp.goLive(camera, form, "For two");
        assertNotNull(CameraApp.video(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid));
        assertNotNull(CameraApp.video(AccountUtils.createSessionApi(app, Screens.session("vera", "vera-pass3")), vid));
        assertEquals(0, ApiStubTestBase.api("video.get", "vids", vid).getJSONArray("videos").length()); // a signed-out device
    }

    /** For everyone with the link: a viewer with the link opens it, the live list does not show it. */
    @Test
    public void goLiveForEveryoneWithTheLink() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        Fragment form = CameraApp.choose(camera, 0);
        choosePrivacy(camera, form, privacy -> privacy.findViewById(R.id.privacy_link).performClick());

        String vid = CameraApp.goLive(camera, form, "Link only");
        Session boris = AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2"));
        assertEquals("Link only", CameraApp.video(boris, vid).title);
        List<String> live = new ArrayList<>();
        for (Stream video : new VideoListParser(ApiClient.getInstance().execute(
                new ParamsRequest("video.getCatalog").addParam("catalog", "live_tv_app").addParam("count", "50"), boris)).parseVideos()) {
            live.add(video.id);
        }
        assertTrue(live.contains("4001"));
        assertFalse(live.contains(vid));
    }

    /** The stream is deleted elsewhere: the publish server refuses it, the error screen shows, and retry goes live anew. */
    @Test
    public void publishFailureShowsTheErrorScreenAndRetryGoesLiveAgain() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        String vid = CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Short stream");
        ApiClient.getInstance().execute(new VideoDeleteRequest(vid));
        waitFor(() -> CameraApp.fragment(camera, "ErrorStreamFragment") != null);
        View error = CameraApp.fragment(camera, "ErrorStreamFragment").getView();
        assertEquals(camera.getString(R.string.error_protocol), ((TextView) error.findViewById(R.id.error_text)).getText().toString());
        assertEquals("Short stream", ((TextView) error.findViewById(R.id.stream_title)).getText().toString());

        error.findViewById(R.id.ic_restart_stream).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(camera); // the publish servers for the new session
        AppProcess.runApiService(camera); // video.createLiveVideo
        waitFor(() -> camera.findViewById(R.id.live_layout).getVisibility() == View.VISIBLE && camera.playerData != null
                && !vid.equals(camera.playerData.getGift().videoId));
        assertEquals(MovieStatus.ONLINE, CameraApp.video(camera.playerData.getGift().videoId).status);
    }

    /** A promo stream plays its video on the speakerphone; leaving the screen turns the speakerphone off again. */
    @Test
    public void promoStreamSpeakerphoneEndsWithTheScreen() throws Exception {
        String promos = "[{\"id\":\"summer\",\"offline_url\":\"https://api.ok.ru/media/4004.m3u8\",\"offline_audio\":true}]";
        try (java.io.InputStream in = new java.net.URL("https://api.ok.ru/stub/settings?promo.streamId="
                + java.net.URLEncoder.encode(promos, "UTF-8")).openStream()) {
            in.readAllBytes();
        }
        MainApplication app = CameraApp.device();
        waitFor(() -> promos.equals(ru.ok.streamer.app.pms.PMS.getString("promo.streamId", null)));
        CameraCaptureActivity camera = CameraApp.open(app);
        CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Live #summer");
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(camera);
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** The form's privacy screen: the choice made on it, then back to the form, whose privacy box is checked. */
    private static void choosePrivacy(CameraCaptureActivity camera, Fragment form, Choice choice) throws Exception {
        form.getView().findViewById(R.id.check_privacy).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        ConfigurePrivateStreamActivity privacy = Robolectric.buildActivity(ConfigurePrivateStreamActivity.class, asked.intent).setup().get();
        choice.on(privacy);
        privacy.onBackPressed();
        shadowOf(camera).receiveResult(asked.intent, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        assertTrue(((CheckBox) form.getView().findViewById(R.id.check_privacy)).isChecked());
    }

    private interface Choice {
        void on(ConfigurePrivateStreamActivity privacy) throws Exception;
    }

    private static String count(View stats, int tile) {
        return ((TextView) stats.findViewById(tile).findViewById(R.id.count_text)).getText().toString();
    }
}
