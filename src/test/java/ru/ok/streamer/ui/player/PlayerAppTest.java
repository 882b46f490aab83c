package ru.ok.streamer.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.chat.ChatPeer;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.ui.donation.DonationActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.search.SearchActivity;
import ru.ok.streamer.window.PlayerShowingService;
import ru.ok.streamer.window.overlay.MiniPlayerView;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.model.AnnotationInfo;
import ru.ok.video.annotations.ux.pollresult.list.PollListView;
import ru.ok.video.annotations.ux.vote.VoteView;

/** Watching from the Top tab: a tap on a card opens the player, which loads the video and plays its stream. */
@RunWith(AppTestRunner.class)
public class PlayerAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
        // the server's settings offer a live stream's viewers to comment it from their camera
        try (java.io.InputStream in = new java.net.URL("https://api.ok.ru/stub/settings?commentators.enabled=true").openStream()) {
            in.readAllBytes();
        }
    }

    @Before
    public void signIn() throws Exception {
        AppProcess.start();
        SignedInApp.signIn(null, "anna", "anna-pass1");
    }

    /** Idles the main looper, 100 ms of the clock at a time, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the Top tab's card that shows the title and opens the player the app starts for it. */
    static PlayerActivity openFromTop(String title) throws Exception {
        return openPlayer(card(Robolectric.buildActivity(MainActivity.class).setup().get(), title));
    }

    /** Searches for the title from the main screen, and opens the player from the found video's card. */
    static PlayerActivity openFromSearch(String title) throws Exception {
        return openPlayer(searchCard(title));
    }

    /** The card of the video with the title that a search from the main screen finds. */
    static View searchCard(String title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText(title);
        return card(search, title);
    }

    private static View card(Activity list, String title) throws Exception {
        View[] card = new View[1];
        idleUntil(() -> (card[0] = find(list.getWindow().getDecorView(), title)) != null);
        return card[0];
    }

    private static PlayerActivity openPlayer(View card) throws Exception {
        card.performClick();
        return openPlayer(shadowOf((Activity) card.getContext()).getNextStartedActivity());
    }

    /** The player the app started with this intent, once it shows its video view. */
    static PlayerActivity openPlayer(Intent intent) throws Exception {
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idleUntil(() -> player.findViewById(R.id.video_surface_view) != null);
        return player;
    }

    /** The card (list item) holding a text view with the title, or null. */
    private static View find(View v, String title) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        } else if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) {
                v = (View) v.getParent();
            }
            return v.getParent() instanceof RecyclerView ? v : null;
        }
        return null;
    }

    /** The display gives the player's video view its surface, and the stream plays from the stand-in. */
    static BasePlayerFragment play(PlayerActivity player) throws Exception {
        StreamFragment stream = player.getFragmentAt(player.getStartPosition());
        TextureView surface = stream.getView().findViewById(R.id.video_surface_view);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        BasePlayerFragment playing = (BasePlayerFragment) stream.getPlayer();
        idleUntil(() -> playing.getVideoId() > 1000);
        return playing;
    }

    @Test
    public void liveStreamPlaysWithTitleOwnerAndOnlineViewers() throws Exception {
        PlayerActivity player = openFromTop("Jazz evening live");
        assertEquals("Jazz evening live", text(player, R.id.title));
        // the player's own bar and buttons, no window title bar over them
        assertNull(player.getSupportActionBar());
        assertEquals("Live Music Club", ((SimpleUser) player.findViewById(R.id.avatar).getTag(R.id.tag_owner)).name);
        // the viewers the live chat counts: Vera, in its chat from her device (anna owns the video: she is not counted)
        ChatPeer vera = new ChatPeer("vera", "vera-pass3", "4003", PlayerDataManager.Role.Viewer);
        idleUntil(() -> text(player, R.id.views_count).equals("1"));
        vera.chat.destroy();
        play(player);
        assertEquals(View.GONE, player.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void liveExtrasChatAndDonation() throws Exception {
        PlayerActivity player = openFromTop("Jazz evening live");
        play(player);
        // the chat panel is connected: once its chat has joined (the field asks for a message), a text goes to the chat
        // stand-in, which sends it to the stream's viewers
        idleUntil(() -> "Write a message".equals(String.valueOf(LivePlayer.input(player).getHint())));
        ((EditText) player.findViewById(R.id.comment)).setText("Hello from Anna");
        player.findViewById(R.id.send).performClick();
        RecyclerView chat = player.findViewById(R.id.list);
        idleUntil(() -> find(chat, "Hello from Anna") != null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.online).getVisibility());
        // the stream takes donations: the button opens the donation screen for it and its owner
        player.findViewById(R.id.donation).performClick();
        Intent donate = shadowOf(player).getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), donate.getComponent().getClassName());
        assertEquals("4003", donate.getStringExtra("doneeVideoId"));
        assertEquals("2001", donate.getStringExtra("doneeUserId"));
    }

    @Test
    public void aVideoThatIsGoneSaysSo() throws Exception {
        // a link to a video that no longer exists (a push, a deep link) opens the player with its id alone
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new PlayerActivity.Builder("4999", "push").start(main);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idleUntil(() -> player.findViewById(R.id.text_view) != null);
        assertEquals(player.getString(R.string.video_status_deleted), text(player, R.id.text_view));
    }

    @Test
    public void swipeToTheNextStreamOfTheTopFeed() throws Exception {
        // the Top list pages one card at a time as it is scrolled: once the next card is in, the feed the player gets
        // goes on past the stream
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView top = main.findViewById(R.id.list);
        idleUntil(() -> SignedInApp.cards(top).stream().anyMatch(c -> c.startsWith("Morning walk on Red Square")));
        PlayerActivity player = openPlayer(card(main, "Jazz evening live"));
        play(player);
        int first = player.getStartPosition();
        ViewPager2 feed = player.findViewById(R.id.view_pager);
        // swiping waits until the feed lets the user scroll
        idleUntil(feed::isUserInputEnabled);
        feed.beginFakeDrag();
        feed.fakeDragBy(-feed.getHeight() * 0.6f);
        feed.endFakeDrag();
        idleUntil(() -> feed.getCurrentItem() == first + 1 && player.getFragmentAt(first + 1).getPlayer() != null);
        StreamFragment next = player.getFragmentAt(first + 1);
        assertEquals("Morning walk on Red Square", ((TextView) next.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(player.getFragmentAt(first).getPlayer() == null);
        play(player);
    }

    @Test
    public void voteInTheStreamsPoll() throws Exception {
        PlayerActivity player = openFromTop("Jazz evening live");
        BasePlayerFragment video = play(player);
        // the live chat hands the player the stream's poll
        ViewGroup annotations = player.getFragmentAt(player.getStartPosition()).getView().findViewById(R.id.annotation_layout);
        idleUntil(() -> annotations.getChildAt(annotations.getChildCount() - 1) instanceof VoteView);
        VoteView poll = (VoteView) annotations.getChildAt(annotations.getChildCount() - 1);
        assertEquals("Which tune next?", ((TextView) poll.findViewById(R.id.question_textview)).getText().toString());
        // a poll marked expanded opens its answer sheet as it shows
        PollAnnotation expanded = (PollAnnotation) poll.getAnnotation();
        expanded.setSource(new AnnotationInfo(true, null));
        video.onShow(expanded);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        poll = (VoteView) annotations.getChildAt(annotations.getChildCount() - 1);
        poll.findViewById(R.id.vote_placeholder).performClick();
        // the sheet says how many answers to choose
        assertEquals("From 1 to 2 answers", ((TextView) answerRow("Take Five").getRootView().findViewById(R.id.counter)).getText().toString());
        answerRow("Take Five").performClick();
        // the chat counts the vote and everyone's poll shows it
        PollOption chosen = ((PollAnnotation) poll.getAnnotation()).getPoll().getOptions().get(1);
        idleUntil(() -> chosen.getVotes() == 1);
        poll.findViewById(R.id.vote_placeholder).performClick();
        assertEquals("100%", ((TextView) answerRow("Take Five").findViewById(R.id.percentView)).getText().toString());
        // the poll's time is up (the seed gives it 6 s): the chat ends it and the player shows its result
        idleUntil(() -> annotations.getChildAt(annotations.getChildCount() - 1) instanceof PollListView);
        View results = annotations.getChildAt(annotations.getChildCount() - 1).findViewById(R.id.resultList);
        assertEquals("100", ((TextView) find(results, "Take Five").findViewById(R.id.votesView)).getText().toString());
        assertEquals("0", ((TextView) find(results, "Summertime").findViewById(R.id.votesView)).getText().toString());
        // a result marked expanded opens its sheet as it shows, and the sheet goes with it
        PollResult result = ((PollListView) annotations.getChildAt(annotations.getChildCount() - 1)).getAnnotation();
        result.setSource(new AnnotationInfo(true, null));
        video.onShow(result);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        video.onHide(result);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The row of the poll's answer sheet that shows the answer. */
    private static View answerRow(String answer) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView answers = ShadowDialog.getLatestDialog().findViewById(R.id.answers);
        return find(answers, answer);
    }

    @Test
    public void recordedVideoPlaysWithProgressPausesAndResumes() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        assertEquals("Kazan Kremlin at night", text(player, R.id.title));
        assertEquals("Boris Ivanov", ((User) player.findViewById(R.id.avatar).getTag(R.id.tag_owner)).name);
        assertEquals("45", text(player, R.id.views_count));
        BasePlayerFragment video = play(player);
        idleUntil(() -> text(player, R.id.duration).matches("0:0[1-9] / 1:35"));

        player.findViewById(R.id.button_center).performClick();
        // the player's own thread takes the pause: the position stops, and stays where it stopped
        long[] at = {-1};
        idleUntil(() -> at[0] == (at[0] = video.getVideoId()));
        long paused = at[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, video.getVideoId());
        player.findViewById(R.id.button_center).performClick();
        idleUntil(() -> video.getVideoId() > paused + 1000);
    }

    @Test
    public void subscribeToTheOwnerFromTheirCard() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        View subscribe = ownerCard(player).findViewById(R.id.subscribe_container);
        idleUntil(subscribe::isEnabled);
        subscribe.performClick();
        // the owner's card opened again reads the subscription from the stand-in
        ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("profile")).dismiss();
        TextView state = ownerCard(player).findViewById(R.id.subscribe);
        idleUntil(() -> state.getText().toString().equals(player.getString(R.string.you_subsribe)));
        assertEquals("1 subscriber", ((TextView) state.getRootView().findViewById(R.id.friends_count)).getText().toString());
    }

    @Test
    public void herOwnCardsCounterOpensHerSubscribers() throws Exception {
        PlayerActivity player = openFromSearch("Morning walk on Red Square");
        TextView counter = ownerCard(player).findViewById(R.id.friends_count);
        idleUntil(counter::isShown);
        counter.performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        TabLayout tabs = profile.findViewById(R.id.tabs);
        assertEquals("Subscribers", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    /** The owner's card, opened by a tap on the avatar. */
    private static View ownerCard(PlayerActivity player) {
        player.findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("profile")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void likeReachesTheVideo() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        player.findViewById(R.id.like).performClick();
        // a new search shows the video with the like the stand-in keeps
        String likes = "";
        for (int i = 0; i < 5 && !likes.equals("1"); i++) {
            Thread.sleep(500);
            likes = ((TextView) searchCard("Kazan Kremlin at night").findViewById(R.id.likes)).getText().toString();
        }
        assertEquals("1", likes);
    }

    @Test
    public void shareSendsTheVideoLink() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        chooseFromMenu(player, "Share");
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kazan Kremlin at night") && text.endsWith("/video/4002"));
    }

    @Test
    public void complaintIsLoggedWithItsReason() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        chooseFromMenu(player, "Complaint");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButtonPorno)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the complaint goes to the analytics log (the first commit sends it nowhere else), in the folder the
        // log was set up with: this JVM's first app's, as the log keeps it in a static field
        Field folder = ru.ok.android.onelog.OneLog.class.getDeclaredField("dir");
        folder.setAccessible(true);
        File log = new File((File) folder.get(null), "ok.mobile.apps.oklive");
        idleUntil(() -> read(log).matches("(?s).*complain.*porno.*4002.*"));
    }

    @Test
    public void intoTheMiniPlayerAndBack() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        play(player);
        player.findViewById(R.id.btn_mini_player).performClick();
        // the first time the overlay permission screen asks, and the user allows it
        ShadowActivity.IntentForResult ask = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(player).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());

        Intent show;
        do {
            show = shadowOf(player).getNextStartedService();
        } while (show.getIntExtra("extra_command", -1) != 0);
        PlayerShowingService service = Robolectric.buildService(PlayerShowingService.class, show).create().startCommand(0, 1).get();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        MiniPlayerView window = (MiniPlayerView) shown.get(shown.size() - 1);
        TextureView surface = window.findViewById(R.id.video_surface_view);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        idleUntil(() -> window.getCurrentPosition() > 2000);

        // a tap on the window opens the full player where the window had got to
        window.performClick();
        long left = window.getCurrentPosition();
        assertTrue(play(openPlayer(shadowOf(service.getApplication()).getNextStartedActivity())).getVideoId() >= left);
    }

    @Test
    public void aRefusedCameraIsNotAskedForAgain() throws Exception {
        PlayerActivity player = openFromTop("Jazz evening live");
        chooseFromMenu(player, "Commentators");
        // the camera the commentary needs is asked for, and the user refuses it
        ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertTrue(asked == shadowOf(player).getLastRequestedPermission());
    }

    @Test
    public void theMiniPlayerOpensInsideALandscapeScreen() throws Exception {
        PlayerActivity player = openFromSearch("Kazan Kremlin at night");
        play(player);
        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.btn_mini_player).performClick();
        // the phone is turned on its side before the window is laid out
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Intent show;
        do {
            show = shadowOf(player).getNextStartedService();
        } while (show.getIntExtra("extra_command", -1) != 0);
        PlayerShowingService service = Robolectric.buildService(PlayerShowingService.class, show).create().startCommand(0, 1).get();
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) shown.get(shown.size() - 1).getLayoutParams();
        DisplayMetrics screen = service.getResources().getDisplayMetrics();
        assertTrue(screen.widthPixels > screen.heightPixels);
        assertTrue(at.x + at.width <= screen.widthPixels && at.y + at.height <= screen.heightPixels);
    }

    private static void chooseFromMenu(PlayerActivity player, String item) {
        player.findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(player.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
