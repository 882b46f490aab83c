// Part of the stand-ins' WebSocket servers (the live chat, ChatStub, and the call signalling, SignalingStub): a
// Java-WebSocket server over TLS with the API stand-in's key, on the API host's address.
package ru.ok.live.stub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/** A server on host:port that open() starts and waits for (or throws what kept it from binding). */
abstract class TlsSocketServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception startError;

    TlsSocketServer(String host, int port, SSLContext ssl) throws Exception {
        super(new InetSocketAddress(InetAddress.getByName(host), port));
        setReuseAddr(true);
        setDaemon(true); // a test JVM ends without waiting for its threads
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    /** Starts and waits until the socket is bound (or fails to). */
    void open() throws Exception {
        start();
        started.await();
        if (startError != null) throw startError;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            startError = e;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }
}
