/*
 * Signs in, opens MainActivity and calls WebActivity.start with a link. It then builds WebActivity
 * from the intent that call recorded and checks the loaded URL, the JavaScript and user-agent
 * settings, and that the toolbar's button finishes the page.
 */
package ru.ok.streamer.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;

/** A link the app opens in its own web page (an annotation's product, a payment page): shown, then closed. */
@RunWith(AppTestRunner.class)
public class WebAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // Started once for the whole class, before any test signs in.
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void linkOpensInTheAppsWebPage() throws Exception {
        Screens.signIn("anna", "anna-pass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebActivity.start(main, "https://api.ok.ru/privacy");
        // Robolectric records the started intent instead of launching it, so the page is built
        // from that intent and gets the link it carries.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://api.ok.ru/privacy", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith("OkApp"));
        Toolbar bar = page.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked rather than one found by id or index, and the page
        // must be finishing afterwards.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(page.isFinishing());
    }
}
