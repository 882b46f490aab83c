package ru.ok.android.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import one.transport.core.LoopbackPeer;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.run.StartApp;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;

/**
 * With the server's udp.config on, the app's API requests go over its UDP transport: the transport's server
 * (LoopbackPeer) carries them to the API stand-in.
 */
@RunWith(AppTestRunner.class)
public class UdpTransportAppTest {
    private static LoopbackPeer peer;

    /** Sets settings the API stand-in serves to the app. */
    private static void serverSettings(String query) throws Exception {
        try (InputStream in = new URL("https://api.ok.ru/stub/settings?" + query).openStream()) {
            in.readAllBytes();
        }
    }

    @BeforeClass
    public static void udpOnAtTheServer() throws Exception {
        ApiStubTestBase.startApiStub();
        peer = new LoopbackPeer();
        String udpConfig = peer.udpConfig("localhost", "api.ok.ru", true);
        serverSettings("udp.pms=true&udp.config=" + URLEncoder.encode(udpConfig, "UTF-8"));
    }

    @AfterClass
    public static void peerOff() {
        peer.close();
    }

    /** Waits until the transport's server has carried out a request whose URL holds the text. */
    private static boolean carried(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String url : peer.proxied) {
                if (url.contains(text)) {
                    return true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void apiAndImageRequestsGoOverUdp() throws Exception {
        MainApplication app = AppProcess.start();
        // the start's settings sync (over TCP: nothing said UDP yet) brings udp.config and udp.pms
        for (int i = 0; i < 200 && !PMS.from(app).getBooleanValue("udp.pms", false); i++) {
            Thread.sleep(50);
        }
        Screens.signIn("anna", "anna-pass1");
        // the next periodic settings sync, a minute on, goes through the transport (udp.pms)
        Thread.sleep(500);
        peer.proxied.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(peer.proxied.toString(), carried("/api/settings/get"));

        // the main screen's pictures load through the transport too (image.hosts)
        StartApp.awaitList(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(peer.proxied.toString(), carried("/img/"));
    }
}
