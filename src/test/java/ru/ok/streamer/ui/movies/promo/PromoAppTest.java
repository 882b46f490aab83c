/*
 * Exercises the Top tab's promo header end to end for signed-in users. One test opens an event's
 * info page and starts a stream through its script interface. The other sends a question first as
 * text, then as a recorded video. Helpers find the header row, tap a view through the window's
 * touch dispatch, read the server's stored questions as JSON, and locate a WebView in a view tree.
 * Each sent question is checked as the last element of that JSON array.
 */
package ru.ok.streamer.ui.movies.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.live.R;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.question.PromoQuestionActivity;
import ru.ok.streamer.ui.video.VideoRecordingActivity;

/** Promo banners of the Top tab: an event's details page, and the question to an event (text, or a recorded video). */
@RunWith(AppTestRunner.class)
public class PromoAppTest {

    /** The promo header row (it has a button; video cards don't), wherever the rows loaded before it put it. */
    private static View promoHeader(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.list);
        View[] header = new View[1];
        SignedInApp.waitFor("the promo header", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The loop runs on every poll and keeps the last row that holds a button. The
                // one-element array lets the lambda store it.
                if (list.getChildAt(i).findViewById(R.id.button) != null) header[0] = list.getChildAt(i);
            }
            return header[0] != null;
        });
        return header[0];
    }

    /** A finger's tap on the view, given to the screen's window where the view shows. */
    private static void tap(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Takes the centre of the view in window coordinates. For example, a view at (0, 300)
        // sized 200 by 100 is tapped at (100, 350).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // A down at 0 ms and an up at 10 ms at the same point make a click. Dispatching from the
        // decor view means the touch reaches whichever view is on top at that point, unlike
        // performClick on a chosen view.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        SignedInApp.idle();
    }

    private static JsonArray questions() throws Exception {
        // Reads the whole body as UTF-8, which must parse as a JSON array or getAsJsonArray
        // throws.
        try (InputStream in = new URL("https://api.ok.ru/stub/questions").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    @Test
    public void eventDetailsPageStartsAStreamForTheEvent() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        promoHeader(main).findViewById(R.id.info).performClick();
        PromoInfoActivity info = SignedInApp.next(main, PromoInfoActivity.class);
        SignedInApp.idle();
        // Searches the content view's tree for the WebView rather than looking it up by id.
        WebView web = findWebView(info.findViewById(R.id.content));
        assertEquals("https://api.ok.ru/promo/jazzweek", shadowOf(web).getLastLoadedUrl());

        // the page's "go live" button calls the app's script interface
        shadowOf(info.getApplication()).grantPermissions(CameraCaptureActivity.REQUIRED_PERMISSIONS);
        Object script = shadowOf(web).getJavascriptInterface("okLive");
        Method createStream = script.getClass().getMethod("createStream");
        // getMethod finds only public methods. setAccessible still lets invoke call the method
        // when the interface's class is not public.
        createStream.setAccessible(true);
        createStream.invoke(script);
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        // The camera intent carries the event as a Promo parcelable with the event's tag.
        assertEquals("#jazzweek", ((Promo) camera.getParcelableExtra("promo-action")).tag);
        // the camera's create-stream form for the event shows its logo
        CameraCaptureActivity form = Robolectric.buildActivity(CameraCaptureActivity.class, camera).setup().get();
        // Waits until the logo view exists and has a drawable set, because the logo loads after
        // setup.
        SignedInApp.waitFor("the event's logo", () -> form.findViewById(R.id.promo_logo) != null
                && ((ImageView) form.findViewById(R.id.promo_logo)).getDrawable() != null);
    }

    /**
     * A depth-first search that checks the view itself before its children, in order. It returns
     * the first WebView it meets, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void questionInTextThenOnVideo() throws Exception {
        MainActivity main = SignedInApp.start("boris", "boris-pass2");
        View banner = promoHeader(main);
        assertEquals("Ask your question live", ((TextView) banner.findViewById(R.id.text)).getText().toString());
        assertEquals("Ask", ((TextView) banner.findViewById(R.id.button)).getText().toString());
        banner.performClick();
        PromoQuestionActivity question = SignedInApp.next(main, PromoQuestionActivity.class);

        // a text question: the form comes filled from his profile; he has no middle name
        question.findViewById(R.id.text_question).performClick();
        // The filled phone field is taken as the sign that the profile has reached the form, so
        // the name checks after it read filled values.
        SignedInApp.waitFor("his profile in the form", () -> question.findViewById(R.id.phone) != null
                && "79001110002".equals(((EditText) question.findViewById(R.id.phone)).getText().toString()));
        assertEquals("Boris", ((EditText) question.findViewById(R.id.first_name)).getText().toString());
        assertEquals("Ivanov", ((EditText) question.findViewById(R.id.second_name)).getText().toString());
        assertEquals("", ((EditText) question.findViewById(R.id.patronymic_name)).getText().toString());
        // his city, from his profile too: the field offers the city the server finds for it
        AutoCompleteTextView city = question.findViewById(R.id.address);
        assertEquals("Russia, Kazan", city.getText().toString());
        // The suggestions come from a server lookup, so the wait is for the adapter to hold at
        // least one.
        SignedInApp.waitFor("the city's suggestion", () -> city.getAdapter().getCount() > 0);
        // Builds the first suggestion's row straight from the adapter, without opening the
        // dropdown.
        View suggestion = city.getAdapter().getView(0, null, (ViewGroup) city.getParent());
        assertEquals("Kazan", ((TextView) suggestion.findViewById(R.id.text1)).getText().toString());
        assertEquals("Russia", ((TextView) suggestion.findViewById(R.id.text2)).getText().toString());
        ((EditText) question.findViewById(R.id.text)).setText("When is the next jazz week?");
        // an emptied first name is caught on the form: nothing is sent
        ((EditText) question.findViewById(R.id.first_name)).setText("");
        question.findViewById(R.id.send_button).performClick();
        // No started service means the form's check stopped the send before any request was
        // queued.
        assertNull(shadowOf(question).getNextStartedService());
        ((EditText) question.findViewById(R.id.first_name)).setText("Boris");
        question.findViewById(R.id.send_button).performClick();
        // Runs the request that the send queued, after which the form shows its confirmation.
        AppProcess.runApiService(question);
        assertEquals("Your question has been sent", ((TextView) question.findViewById(R.id.description)).getText().toString());
        JsonArray all = questions();
        JsonObject sent = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("When is the next jazz week?", sent.get("text").getAsString());
        assertEquals("Boris", sent.get("first_name").getAsString());
        // The empty patronymic is left out of the request entirely rather than sent as an empty
        // value.
        assertFalse(sent.has("middle_name"));

        // a video question, opened by the banner's button (a tap on it is the row's): the recording screen gives a
        // video, which is uploaded, then sent
        tap(main, promoHeader(main).findViewById(R.id.button));
        PromoQuestionActivity video = SignedInApp.next(main, PromoQuestionActivity.class);
        shadowOf(video.getApplication()).grantPermissions(CameraCaptureActivity.REQUIRED_PERMISSIONS);
        video.findViewById(R.id.video_question).performClick();
        // The video choice starts the recording screen for a result, which the test answers by
        // hand below.
        ShadowActivity.IntentForResult recording = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(VideoRecordingActivity.class.getName(), recording.intent.getComponent().getClassName());
        File file = new File(video.getCacheDir(), "question.mp4");
        // A 4096-byte file of zeros in the cache directory is handed back as the recording, under
        // the path_result extra with removed set to false.
        Files.write(file.toPath(), new byte[4096]);
        shadowOf(video).receiveResult(recording.intent, Activity.RESULT_OK,
                new Intent().putExtra("path_result", Uri.fromFile(file)).putExtra("removed", false));
        SignedInApp.idle();
        // Runs the upload's intent service, after which the notification checked next exists.
        AppProcess.runIntentService(video);
        // a tap on the upload's notification brings the question screen back
        Notification uploaded = shadowOf((NotificationManager) video.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Reads the notification's content intent back from its pending intent; it must target the
        // question screen.
        assertEquals(PromoQuestionActivity.class.getName(), shadowOf(uploaded.contentIntent).getSavedIntent().getComponent().getClassName());
        // sent once the video is uploaded and the form is filled from his profile (both load in the background)
        SignedInApp.waitFor("the uploaded video", () -> video.findViewById(R.id.send_button).isEnabled()
                && "79001110002".equals(((EditText) video.findViewById(R.id.phone)).getText().toString()));
        video.findViewById(R.id.send_button).performClick();
        // Runs the queued send, then reads back the newest stored question.
        AppProcess.runApiService(video);
        all = questions();
        JsonObject sentVideo = all.get(all.size() - 1).getAsJsonObject();
        assertFalse(sentVideo.has("text"));
        // A video question carries no text field and a non-empty vid value.
        assertTrue(sentVideo.get("vid").getAsString().length() > 0);
    }
}
