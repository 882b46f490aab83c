// Stand-in for the stream publisher engine (the video and audio encoders and the publishing protocol), which is
// neither in the tree nor served: it connects to a publish server (rtmp://host[:port]/path, port 1935 by default),
// announces the stream by its key, and sends filler chunks at the target bitrate in place of encoded media. It
// reports to its listener when the server takes the stream, the bitrate measured from what it sent, a dropped
// connection (then it reconnects, trying the servers in turn), and a failure: the server refused the stream, or
// no server took it again within the reconnect timeout or count. stop() ends the stream at the server.
//
// Wire form: "PUBLISH {path}/{key}\n", answered "OK\n" or "ERR {reason}\n"; then chunks of a 4-byte length and
// that many bytes; a chunk of length 0 ends the stream.
package ru.ok.media.publisher;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StreamPublisher {
    public static final int DEFAULT_PORT = 1935;
    private static final int CHUNKS_PER_SECOND = 8;
    private static final long RETRY_DELAY_MS = 500;

    public interface Listener {
        void onConnected();

        void onBitrate(long bitsPerSecond);

        void onReconnecting();

        /** refused: the server said no to the stream; else no server took it again in time. */
        void onFailed(boolean refused);
    }

    private final List<String> servers;
    private final String streamKey;
    private final long bitrate;
    private final long reconnectTimeoutMs;
    private final int reconnectCount;
    private final Listener listener;
    private volatile boolean stopped;
    private volatile boolean connected;
    private volatile long measuredBitrate;
    private Thread thread;

    /** reconnectCount below 0: no limit but the timeout. */
    public StreamPublisher(List<String> servers, String streamKey, long bitrate, long reconnectTimeoutMs,
            int reconnectCount, Listener listener) {
        this.servers = new ArrayList<>(servers);
        this.streamKey = streamKey;
        this.bitrate = bitrate;
        this.reconnectTimeoutMs = reconnectTimeoutMs;
        this.reconnectCount = reconnectCount;
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(this::run, "StreamPublisher");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public long getBitrate() {
        return connected ? measuredBitrate : 0L;
    }

    /** Ends the stream: the publisher's thread tells the server (when connected) and closes the connection. */
    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void run() {
        int server = 0;
        int attempts = 0;
        long lostAt = 0;
        while (!stopped) {
            try (Socket s = connect(servers.get(server % servers.size()))) {
                if (stopped) {
                    return;
                }
                connected = true;
                attempts = 0;
                lostAt = 0;
                listener.onConnected();
                send(new DataOutputStream(s.getOutputStream()));
                connected = false;
                return;
            } catch (RefusedException e) {
                connected = false;
                if (!stopped) {
                    listener.onFailed(true);
                }
                return;
            } catch (IOException | RuntimeException e) {
                // refused connection, dropped connection or a bad server address: try again below
            }
            boolean wasConnected = connected;
            connected = false;
            measuredBitrate = 0;
            if (stopped) {
                return;
            }
            long now = System.currentTimeMillis();
            if (lostAt == 0) {
                lostAt = now;
            }
            if (wasConnected) {
                listener.onReconnecting();
            }
            if (now - lostAt >= reconnectTimeoutMs || reconnectCount >= 0 && attempts >= reconnectCount) {
                listener.onFailed(false);
                return;
            }
            attempts++;
            server++;
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Socket connect(String server) throws IOException {
        URI uri = URI.create(server);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT), 5000);
            OutputStream out = s.getOutputStream();
            String path = uri.getPath() == null ? "" : uri.getPath();
            out.write(("PUBLISH " + path + "/" + streamKey + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String answer = readLine(s.getInputStream());
            if (!"OK".equals(answer)) {
                throw new RefusedException(answer);
            }
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /** Sends filler chunks at the target bitrate until the connection drops; once stopped, the end of the stream. */
    private void send(DataOutputStream out) throws IOException {
        byte[] chunk = new byte[(int) Math.max(1, bitrate / 8 / CHUNKS_PER_SECOND)];
        long second = System.currentTimeMillis();
        long sent = 0;
        while (!stopped) {
            out.writeInt(chunk.length);
            out.write(chunk);
            out.flush();
            sent += chunk.length;
            long now = System.currentTimeMillis();
            if (now - second >= 1000) {
                measuredBitrate = sent * 8 * 1000 / (now - second);
                listener.onBitrate(measuredBitrate);
                second = now;
                sent = 0;
            }
            try {
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            } catch (InterruptedException e) {
                // stopped
            }
        }
        out.writeInt(0);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            b.append((char) c);
        }
        return b.toString();
    }

    private static final class RefusedException extends IOException {
        RefusedException(String answer) {
            super(answer);
        }
    }
}
