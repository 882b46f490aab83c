package ru.ok.streamer.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.ui.login.SessionCreateActivity;

/** The app from its start for a user: the launcher, password sign-in on the session screen, then the main screen. */
public final class SignedInApp {
    private SignedInApp() {
    }

    public static MainActivity start(String login, String password) throws Exception {
        ApiStubTestBase.startApiStub();
        AppProcess.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(start).getNextStartedActivityForResult();
        SessionCreateActivity session = signIn(signIn.intent, login, password);
        assertEquals(Activity.RESULT_OK, shadowOf(session).getResultCode());
        shadowOf(start).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        // the started screens are one list for the whole app: the session screen's start is in it too
        Intent main = null;
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(next.getComponent().getClassName())) main = next;
        }
        return open(MainActivity.class, main);
    }

    /** Opens the screen that an activity started, as the system does. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** A seed user signs in with a password on the session screen (opened by the intent, or on its own). */
    public static SessionCreateActivity signIn(Intent intent, String login, String password) throws Exception {
        SessionCreateActivity session = open(SessionCreateActivity.class, intent);
        session.showPasswordLoginDefault();
        idle();
        ((EditText) session.findViewById(R.id.login)).setText(login);
        ((EditText) session.findViewById(R.id.password)).setText(password);
        session.findViewById(R.id.button_login).performClick();
        AppProcess.runApiService(session);
        return session;
    }

    /** The texts of the given view in each row of a list. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Each video card of a list, scrolled through from the top: its title, its count of viewers or views, and a record's length. */
    public static List<String> cards(RecyclerView list) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && row.itemView.findViewById(R.id.owner_name) != null) {
                TextView time = row.itemView.findViewById(R.id.time);
                cards.add(((TextView) row.itemView.findViewById(R.id.name)).getText() + " "
                        + ((TextView) row.itemView.findViewById(R.id.count)).getText()
                        + (time.getVisibility() == View.VISIBLE ? " " + time.getText() : ""));
            }
        }
        list.scrollToPosition(0);
        idle();
        return cards;
    }

    /**
     * Pulls a list to refresh until, reloaded, it shows what the stand-in keeps: the app sends its writes in the
     * background, so a reload may come before one lands.
     */
    public static void reloadUntil(String what, Runnable refresh, View progress, BooleanSupplier kept) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            refresh.run();
            waitFor("a reload", () -> progress.getVisibility() != View.VISIBLE);
            if (kept.getAsBoolean()) {
                return;
            }
        }
        fail("the stand-in does not keep " + what);
    }

    /** The list's end is padded clear of the main screen's bottom bar: scrolled to the end, the last row stops above it. */
    public static void assertEndClearsBottomBar(MainActivity main, RecyclerView list) {
        int[] listAt = new int[2], barAt = new int[2];
        list.getLocationInWindow(listAt);
        main.findViewById(R.id.bottom_bar).getLocationInWindow(barAt);
        assertTrue(listAt[1] + list.getHeight() - list.getPaddingBottom() <= barAt[1]);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app loads on its background threads, until the condition holds (30 s at most: CI is slow). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }
}
