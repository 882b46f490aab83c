/*
 * Runs an HTTP call end to end through the UDP transport. A JDK HttpServer echoes each request, a
 * LoopbackPeer is the far end, and a TransportClient connects to it. Setup goes in order: query
 * the endpoint for a session, run a key exchange checked against the peer's public key, then open
 * a stream using that key source with deflate. Only then are HttpClient requests sent over the
 * stream. The asserts cover status, a response header, the echoed body, a single key exchange
 * served, and the URLs the peer proxied, including a bare root and a long multi-byte path.
 */
package one.transport.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import one.transport.c.cipher.CompressionMode;
import one.transport.core.CallOptions;
import one.transport.core.ClientBuilder;
import one.transport.core.Config;
import one.transport.core.ConnectionSource;
import one.transport.core.Endpoint;
import one.transport.core.LoopbackPeer;
import one.transport.core.RequestOptions;
import one.transport.core.Transport;
import one.transport.core.TransportClient;
import one.transport.core.TransportOptions;

public class LoopbackRoundTripTest {

    /** An HTTP call goes encrypted and deflated over UDP to the peer, which carries it out. */
    @Test
    public void httpRequestTravelsOverUdpAndTheAnswerComesBack() throws Exception {
        // Port 0 takes any free loopback port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The answer repeats the method, URI, X-Test header and body, so one string comparison
            // shows each arrived intact.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes();
            exchange.getResponseHeaders().add("X-Answer", "yes");
            // Status 201 rather than 200 shows the status code itself travels back. The body
            // length is declared before writing.
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        http.start();
        LoopbackPeer peer = new LoopbackPeer();
        TransportClient client = TransportClient.create("test", new ClientBuilder());
        try {
            Transport session = client.query(Collections.singletonList(
                    Endpoint.of("127.0.0.1").withUdpPort(peer.port()).build()), new TransportOptions());
            TransportClient.KeyExchange kx = client.keyExchange(session);
            // The one-hour timeout keeps the agreed key valid for the whole test.
            kx.configure(new Config().withVerifyKey(peer.publicKeyHex()).withTimeout(1L, TimeUnit.HOURS));
            ConnectionSource key = kx.create();
            TransportClient.StreamRequest stream = client.stream(session);
            // Deflate is set as both filter and transform, and the stream uses the key source just
            // created.
            stream.configure(new RequestOptions().withName("http-proxy").withKeySource(key)
                    .withFilter(CompressionMode.deflate).withTransform(CompressionMode.deflate).withPriority(9));

            // Builds the numbers 0 to 2999 each followed by a comma, 13,890 bytes of repetitive
            // text for the compressed body.
            StringBuilder big = new StringBuilder();
            for (int i = 0; i < 3000; i++) {
                big.append(i).append(',');
            }
            HttpClient.Response response = new HttpClient(stream).newRequest()
                    .setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/echo?q=1")
                    .setMethod("POST").addHeader("X-Test", "t1").setBody(big.toString().getBytes())
                    .execute(new CallOptions().withTimeout(10000));
            assertEquals(201, response.getStatus());
            boolean answerHeader = false;
            // Header names are compared ignoring case, as HTTP header names are case-insensitive.
            for (Header h : response.getHeaders()) {
                answerHeader |= h.getName().equalsIgnoreCase("X-Answer") && h.getValue().equals("yes");
            }
            assertEquals(true, answerHeader);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            response.getBody().transferTo(got);
            assertEquals("POST /echo?q=1 t1 " + big, got.toString());
            // The peer must have served exactly one key exchange.
            assertEquals(1, peer.served.get(TransportClient.KEY_EXCHANGE).get());

            String root = "http://127.0.0.1:" + http.getAddress().getPort();
            // A URL with no path must reach the peer with a trailing slash added.
            new HttpClient(stream).newRequest().setUrl(root).execute(new CallOptions().withTimeout(10000)).close();
            assertEquals(true, peer.proxied.contains(root + "/"));

            // Repeats a code point that takes two bytes in UTF-8 600 times and adds a surrogate
            // pair. The peer must record this long path unchanged.
            String path = root + "/" + "\u0436".repeat(600) + "\uD83D\uDE00";
            new HttpClient(stream).newRequest().setUrl(path).execute(new CallOptions().withTimeout(10000)).close();
            assertEquals(true, peer.proxied.contains(path));
        } finally {
            // Cleanup runs even when an assertion fails. The server stops with zero delay.
            client.close();
            peer.close();
            http.stop(0);
        }
    }
}
