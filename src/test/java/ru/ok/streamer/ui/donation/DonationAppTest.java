package ru.ok.streamer.ui.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.app.Ui.find;
import static ru.ok.streamer.app.Ui.layout;
import static ru.ok.streamer.app.Ui.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
    private static void donateAndComeBack(ActivityController<DonationActivity> screen, Runnable onThePage) throws Exception {
        DonationActivity donation = screen.get();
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
        waitFor(() -> donation.isFinishing() || !donation.findViewById(R.id.donation_overlay).isShown());
    }

    @Test
    public void donationUpToThePaymentAnswer() throws Exception {
        PlayerActivity player = live.open();
        ChatPeer anna = live.peer("anna", "anna-pass1", PlayerDataManager.Role.Streamer);
        player.findViewById(R.id.donation).performClick();
        ActivityController<DonationActivity> screen = Robolectric.buildActivity(DonationActivity.class, shadowOf(player).getNextStartedActivity()).setup();
        DonationActivity donation = screen.get();
        waitFor(() -> find(layout(donation), "50") != null);
        ((View) find(donation.getWindow().getDecorView(), "50").getParent()).performClick();
        waitFor(() -> donation.findViewById(R.id.make_donation).isShown());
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
}
