// Stand-in for the stream publishing endpoint (the createLiveVideo answer's streamServer, rtmp://host/live): takes
// the connections of the app's publisher (its stand-in, ru.ok.media.publisher.StreamPublisher), tells the API
// stand-in's store that the video of the announced stream key is on air, and that it ended when the publisher says
// so. The media protocol itself is not rebuilt: after the announcement the publisher sends length-framed chunks,
// which are counted and dropped.
package ru.ok.live.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * One connection: the publisher sends "PUBLISH {path}/{stream key}\n"; the answer is "OK\n" when the key names a
 * live video (which goes on air), else "ERR {reason}\n" and the connection closes. Then chunks follow, each a
 * 4-byte length and that many bytes; a chunk of length 0 ends the stream (the video is recorded). A connection
 * that drops without it leaves the video live for the publisher's reconnect; a video that is deleted meanwhile
 * has its connection closed at its next chunk.
 */
final class PublishReceiver {
    static final int PORT = 1935;
    private final ApiStore store;
    private final Consumer<String> ended;
    private final ServerSocket server;

    /** ended hears the id of each video whose stream ended. */
    PublishReceiver(String host, int port, ApiStore store, Consumer<String> ended) throws IOException {
        this.store = store;
        this.ended = ended;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "publish-receiver");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "publish-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            String key = line != null && line.startsWith("PUBLISH ") ? line.substring(line.lastIndexOf('/') + 1) : null;
            String vid = key == null ? null : store.onAir(key);
            if (vid == null) {
                out.write(("ERR " + (key == null ? "bad request" : "no live video for this key") + "\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int length = in.readInt();
                if (length == 0) {
                    store.ended(vid);
                    ended.accept(vid);
                    return;
                }
                in.readFully(new byte[length]);
                if (!store.isLive(vid)) return;
            }
        } catch (IOException e) {
            // dropped: the video stays live for a reconnect
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || b.length() > 512) return null;
            b.append((char) c);
        }
        return b.toString();
    }
}
