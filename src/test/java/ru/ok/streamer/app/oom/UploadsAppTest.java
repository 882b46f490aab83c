package ru.ok.streamer.app.oom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.ok.android.onelog.OneLog;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;

/** The app's debug files and analytics logs reach the server (the API stand-in keeps what arrived). */
@RunWith(AppTestRunner.class)
public class UploadsAppTest {
    private MainApplication app;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void signedIn() throws Exception {
        app = Screens.signIn("anna", "anna-pass1");
    }

    /** What the stand-in received, read as a run would. */
    private static JSONArray received(String what) throws Exception {
        try (InputStream in = new URL("https://api.ok.ru/stub/" + what).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A transport trace the HTTP engine found at the start goes up, on Wi-Fi, to the address the settings give. */
    @Test
    public void debugFileReachesTheStandIn() throws Exception {
        // the settings the sign-in synced give the upload address
        for (int i = 0; i < 200 && PMS.from(app).getStringValue("debug.upload.url", null) == null; i++) {
            Thread.sleep(50);
        }
        File trace = new File(app.getCacheDir(), "5f3a");
        Files.write(trace.toPath(), "ut2 packet trace".getBytes(StandardCharsets.UTF_8));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // the work MainApplication.getHttpEngine hands to the service for each trace, run as the job does
        Intent work = new Intent(app, DebugFileUploadService.class)
                .putExtra("EXTRA_UPLOAD_FILE", trace.getAbsolutePath()).putExtra("EXTRA_UPLOAD_FILE_TYPE", "ut2trace");
        Method handle = DebugFileUploadService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        int before = received("debug-uploads").length();
        handle.invoke(Robolectric.buildService(DebugFileUploadService.class).create().get(), work);

        JSONArray uploads = received("debug-uploads");
        assertEquals(before + 1, uploads.length());
        assertEquals("ut2trace", uploads.getJSONObject(before).getString("type"));
        assertEquals("ut2 packet trace", new String(Base64.getDecoder().decode(
                uploads.getJSONObject(before).getString("content")), StandardCharsets.UTF_8));
    }

    /** The analytics log the app kept goes up through the API (log.externalLog) when its collector's file is sent. */
    @Test
    public void logReachesTheStandIn() throws Exception {
        int before = received("logs").length();
        Robolectric.buildActivity(MainActivity.class).setup();
        // the log thread sends each collector's file a minute after its first item; here at once
        OneLog.flush();
        JSONArray logs = received("logs");
        for (int i = 0; i < 200 && logs.length() == before; i++) {
            Thread.sleep(50);
            logs = received("logs");
        }
        // the app's start event, with the app and platform the app gives
        assertTrue(logs.toString(), logs.length() > before);
        assertTrue(logs.toString(), logs.toString().contains("\"operation\":\"app_start\""));
        assertEquals("ru.ok.live:1.6.46", logs.getJSONObject(before).getString("application"));
    }
}
