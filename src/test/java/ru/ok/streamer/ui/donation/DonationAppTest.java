package ru.ok.streamer.ui.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.app.Ui.find;
import static ru.ok.streamer.app.Ui.layout;
import static ru.ok.streamer.app.Ui.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.chat.ChatPeer;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.ui.player.LivePlayer;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.web.WebActivity;

/** Boris donates to Anna's live stream from the player; payment is billing, whose stand-in pays only on the test's own call. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DonationAppTest {
    private final LivePlayer live = new LivePlayer();

    @Before
    public void start() throws Exception {
        ApiStubTestBase.startApiStub();
        AppProcess.start();
    }

    @After
    public void close() {
        live.close();
    }

    /** Runs the next command the app handed to ApiService (other services it started are passed over). */
    private static void runApiService(Activity activity) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedService();
            if (next != null && !next.getComponent().getClassName().endsWith(".ApiService")) shadowOf(activity).getNextStartedService();
            return next != null && next.getComponent().getClassName().endsWith(".ApiService");
        });
        AppProcess.runApiService(activity);
    }

    /** The user makes the donation on the form and comes back from the payment page it opens. */
    private static void donateAndComeBack(ActivityController<? extends Activity> screen, Runnable onThePage) throws Exception {
        Activity donation = screen.get();
        donation.findViewById(R.id.make_donation).performClick();
        runApiService(donation);
        Intent page = shadowOf(donation).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("URL").contains("payment%2Fdonate"));
        assertFalse(donation.isFinishing());
        onThePage.run();
        screen.pause().resume();
        runApiService(donation);
        // the answer: the screen closes, or its progress overlay goes and the form is back
        waitFor(() -> donation.isFinishing() || donation.findViewById(R.id.donation_overlay) == null || !donation.findViewById(R.id.donation_overlay).isShown());
    }

    @Test
    public void donationUpToThePaymentAnswer() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer anna = live.peer("anna", "anna-pass1", PlayerDataManager.Role.Streamer);
        player.findViewById(R.id.donation).performClick();
        ActivityController<DonationActivity> screen = Robolectric.buildActivity(DonationActivity.class, shadowOf(player).getNextStartedActivity()).setup();
        DonationActivity donation = screen.get();
        // its sheets over the stream: no window title bar, and a see-through window, the player showing above the sheets
        assertNull(donation.getSupportActionBar());
        assertTrue(donation.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        assertEquals(PixelFormat.TRANSPARENT, donation.getWindow().getDecorView().getBackground().getOpacity());
        waitFor(() -> find(layout(donation), "50") != null);
        ((View) find(donation.getWindow().getDecorView(), "50").getParent()).performClick();
        waitFor(() -> donation.findViewById(R.id.make_donation).isShown());
        // the form's plate is as tall as the form, the stream in sight above it
        assertTrue(layout(donation).findViewById(R.id.background).getHeight() < donation.getWindow().getDecorView().getHeight());
        ((EditText) donation.findViewById(R.id.text)).setText("For the walk");

        // not paid: the form stays, nobody hears of it
        donateAndComeBack(screen, () -> { });
        assertFalse(donation.isFinishing());
        assertTrue(anna.donates.isEmpty());

        // paid (the test's own call to the billing stand-in): the screen closes, the stream's chat shows it
        donateAndComeBack(screen, () -> ApiStubTestBase.pay("4001", "1002"));
        assertTrue(donation.isFinishing());
        waitFor(() -> anna.donates.size() == 1);
        assertEquals(50, anna.donates.get(0).amount);
        assertEquals("For the walk", anna.donates.get(0).text);
        assertEquals("Boris Ivanov", anna.donates.get(0).getUserName());
    }

    @Test
    public void promoOverlayGoalAndTopDonors() throws Exception {
        PlayerActivity first = live.open();
        // meanwhile Anna's device sets her stream's goal
        String anna = ApiStubTestBase.sessionOf("anna", "anna-pass1");
        String goal = ApiStubTestBase.api("video.createDonationTarget", "session_key", anna, "fin_val", "1000", "description", "New camera")
                .getJSONObject("donation_target").getString("target_id");
        ApiStubTestBase.api("video.assignDonationTarget", "session_key", anna, "vid", "4001", "donation_target_id", goal);
        ActivityController<PlayerActivity> screen = watchTillThePromo(first);
        PlayerActivity player = screen.get();
        // the three gifts come in a random order
        waitFor(() -> find(layout(player).findViewById(R.id.promo_stub), "50") != null);
        ((View) find(player.findViewById(R.id.promo_stub), "50").getParent()).performClick();
        waitFor(() -> player.findViewById(R.id.make_donation).isShown());
        donateAndComeBack(screen, () -> ApiStubTestBase.pay("4001", "1002"));
        waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("donationPromoFragment") == null);

        // the stream's goal and its top donors show in the player
        waitFor(() -> find(layout(player), "New camera") != null && find(player.getWindow().getDecorView(), "50 of 1 000") != null);
        // the recent donations' row starts with the top (the user scrolls it back to its start)
        waitFor(() -> {
            ((RecyclerView) player.findViewById(R.id.recycler)).scrollToPosition(0);
            return find(layout(player), "Top donors") != null;
        });
        ((View) find(player.getWindow().getDecorView(), "Top donors").getParent()).performClick();
        waitFor(() -> {
            DonationTopFragment top = (DonationTopFragment) player.getSupportFragmentManager().findFragmentByTag("DonationTopFragment");
            return top != null && find(layout(top.getDialog().getWindow().getDecorView()), "Boris Ivanov") != null
                    && "Boris Ivanov".equals(find(top.getDialog().getWindow().getDecorView(), "Boris Ivanov").getText().toString());
        });
        // Boris's gift in the row opens on its own: who gave it and how much
        ((View) find(layout(player).findViewById(R.id.recycler), "Boris Ivanov").getParent()).performClick();
        waitFor(() -> {
            DonationBodyFragment gift = (DonationBodyFragment) player.getSupportFragmentManager().findFragmentByTag("DonationBodyFragment");
            return gift != null && gift.getView() != null && find(layout(gift.getDialog().getWindow().getDecorView()), "Boris Ivanov") != null
                    && "50".equals(((TextView) gift.getView().findViewById(R.id.amount)).getText().toString());
        });
        // a gift shown for a while (its ttl) leaves the row when its time is up; the others stay
        ((DonationsAdapter) ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter()).addGift(Donate.fromJson(
                new JSONObject("{\"ts\":1,\"amount\":10,\"ttl\":\"1000\",\"userData\":{\"firstName\":\"Vera\",\"lastName\":\"Smirnova\"}}")));
        assertTrue(find(layout(player).findViewById(R.id.recycler), "Vera Smirnova") != null);
        waitFor(() -> find(layout(player).findViewById(R.id.recycler), "Vera Smirnova") == null);
        assertTrue(find(layout(player).findViewById(R.id.recycler), "Boris Ivanov") != null);
    }

    @Test
    public void promoLetsThePlayerCloseAfterTheScreenTurns() throws Exception {
        // the screen turns over the promo, and back closes the promo, then the player
        ActivityController<PlayerActivity> screen = watchTillThePromo(live.open());
        waitFor(() -> find(layout(screen.get()).findViewById(R.id.promo_stub), "50") != null);
        screen.recreate();
        PlayerActivity player = screen.get();
        waitFor(() -> {
            player.onBackPressed();
            return player.isFinishing();
        });
    }

    /** The first times (from the first screen), Boris learns to swipe the player's pages and the feed; the third time the donation promo shows over the video. */
    private ActivityController<PlayerActivity> watchTillThePromo(PlayerActivity first) throws Exception {
        ViewPager2 pages = first.findViewById(R.id.view_pager2);
        pages.setCurrentItem(0, false);
        pages.setCurrentItem(1, false);
        live.close();
        live.watch();
        live.close();
        return live.watchScreen();
    }
}
