/*
 * Sends an API request over the UDP transport end to end. A JDK HttpServer on loopback answers
 * /fb.do, a LoopbackPeer acts as the transport's far side and relays to it, and Ut2Controller
 * picks a channel from a parsed Ut2Config. The test checks that only index 0 finds a channel, that
 * the body makes the round trip, that the peer counted one http-proxy use, and that a "disabled"
 * config removes the channel. The controller session, the peer and the server are shut down in
 * finally.
 */
package ru.ok.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import one.transport.core.LoopbackPeer;
import ru.ok.android.http.HttpRequest;
import ru.ok.android.http.HttpResponse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Ut2ControllerLoopbackTest {

    /** With udp.config enabling the API channel, a request for an API host goes over UDP. */
    @Test
    public void apiRequestGoesOverUdpToThePeerAndBack() throws Exception {
        // Port 0 lets the OS pick a free loopback port, which is read back through getAddress()
        // when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/fb.do", exchange -> {
            // The reply echoes the query, so "method=ping" comes back as "answer to method=ping",
            // showing that the request reached the server intact.
            byte[] answer = ("answer to " + exchange.getRequestURI().getQuery()).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        http.start();
        LoopbackPeer peer = new LoopbackPeer();
        Context context = RuntimeEnvironment.getApplication();
        // a device always has one; the native loader reads it
        context.getApplicationInfo().nativeLibraryDir = context.getFilesDir().getPath();
        Ut2Controller controller = new Ut2Controller(context, item -> { }, Looper::getMainLooper, null, null, null);
        try {
            String udpConfig = peer.udpConfig("127.0.0.1", "127.0.0.1", false);
            // as MainApplication passes it: the cref-shuffle setting, empty by default
            controller.setConfig(Ut2Config.parse(udpConfig, 42L, "token", controller, ""));

            HttpRequest request = new HttpRequest("http://127.0.0.1:" + http.getAddress().getPort() + "/fb.do?method=ping",
                    "GET", null, "api", false);
            // The same request finds a channel for 0 and none for 1; the test only pins down this
            // difference.
            Ut2Channel channel = controller.findChannel(request, 0);
            assertNotNull(channel);
            assertNull(controller.findChannel(request, 1));
            // channel.http is called like an HTTP stack, but the exchange is carried by the peer,
            // which is why its http-proxy counter becomes 1.
            HttpResponse response = channel.http.execute(request);
            assertEquals(200, response.statusCode);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            response.body.transferTo(body);
            assertEquals("answer to method=ping", body.toString());
            assertEquals(1, peer.served.get("http-proxy").get());

            // Parsing "disabled", with null for the last argument, yields a config under which the
            // same request matches no channel.
            controller.setConfig(Ut2Config.parse("disabled", 42L, "token", controller, null));
            assertNull(controller.findChannel(request, 0));
        } finally {
            // The session is released before the peer closes and the server stops.
            controller.releaseSession();
            peer.close();
            http.stop(0);
        }
    }
}
