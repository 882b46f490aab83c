package ru.ok.streamer.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.StartActivity;

/**
 * The app's start under its host here (Robolectric): starts the stand-in servers, creates MainApplication from
 * the manifest, launches the launcher activity, signs in through the session screen as a seed user and prints,
 * for each screen reached, the activity and the texts it shows. Run: {@code mvn -o -q test-compile exec:exec@start}
 * (README); the seed user is anna.
 */
public final class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app inside its runner: the start as one run. */
    @RunWith(AppTestRunner.class)
    public static final class Run {
        @Test
        public void start() throws Exception {
            StartApp.start("anna", "anna-pass1", System.out);
        }
    }

    /** The start as a user goes through it, printing each screen reached. */
    public static void start(String login, String password, PrintStream out) throws Exception {
        ApiStubTestBase.startApiStub();
        MainApplication app = AppProcess.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        print(out, start);

        ShadowActivity.IntentForResult signIn = shadowOf(start).getNextStartedActivityForResult();
        SessionCreateActivity session = Robolectric.buildActivity(SessionCreateActivity.class, signIn.intent).setup().get();
        idle();
        print(out, session);
        // with Google sign-in offered, the account sign-in is the smaller button beside it
        session.findViewById(R.id.button_create_session_ok_small).performClick();
        idle();
        // the device asks for the accounts permission; the user refuses, so the password screen comes
        ShadowActivity.PermissionsRequest asked = shadowOf(session).getLastRequestedPermission();
        if (asked != null) {
            session.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            idle();
        }
        ((EditText) session.findViewById(R.id.login)).setText(login);
        ((EditText) session.findViewById(R.id.password)).setText(password);
        print(out, session);
        session.findViewById(R.id.button_login).performClick();
        AppProcess.runApiService(session);
        if (!session.isFinishing()) {
            print(out, session);
            throw new IllegalStateException("sign-in as " + login + " failed");
        }

        shadowOf(start).receiveResult(signIn.intent, shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        awaitList(main);
        print(out, main);
    }

    /** Idles the main looper until the screen's list shows what it loaded (at most 10 s). */
    public static void awaitList(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !listShown(activity.getWindow().getDecorView()); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listShown(View view) {
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(PrintStream out, Activity activity) {
        out.println("== " + activity.getClass().getName());
        for (String text : texts(activity)) {
            out.println("   " + text);
        }
    }

    /** Each text the activity shows, in screen order. */
    public static Set<String> texts(Activity activity) {
        Set<String> texts = new LinkedHashSet<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, Set<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 || !(tv instanceof EditText) ? tv.getText() : tv.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                boolean secret = (tv.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && tv.getText().length() > 0;
                texts.add((tv instanceof EditText ? "[" + (secret ? "******" : text) + "]" : text.toString().trim()).replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
