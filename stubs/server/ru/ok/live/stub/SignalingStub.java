// Stand-in for the call signalling server of stream calls (the "wss://" url that the live chat's STREAM_CALL_KEY and
// STREAM_CALL_PLAY answers name, opened by ru.ok.streamer.rtc.signaling.SignalingClient): a WebSocket server over
// Java-WebSocket with the API stand-in's TLS key, on the API host's address. The media server is not rebuilt: it
// relays what the two sides of a call send each other.
package ru.ok.live.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;

/**
 * A side opens with {"type": "CALL_INVITE" (the caller) or "CALL_JOIN" (the streamer), "roomId": the call key}; a
 * key the chat did not give out is answered {"type": "error"} and closed. Each side gets {"type": "session"}; then
 * "offer", "answer" and "candidate" messages go to the other side of the room (kept until it joins). When a side
 * leaves, the other gets {"type": "hangup"}.
 */
final class SignalingStub extends TlsSocketServer {
    static final int PORT = 8444;

    private final Predicate<String> callKeys;
    private final Map<String, List<WebSocket>> rooms = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();
    private long nextSession;

    /** callKeys: whether the chat gave out a call key (and the call is not over). */
    SignalingStub(String host, SSLContext ssl, Predicate<String> callKeys) throws Exception {
        super(host, PORT, ssl);
        this.callKeys = callKeys;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String room = conn.getAttachment();
        if (room == null) {
            String key = m.has("roomId") ? m.get("roomId").getAsString() : null;
            if (key == null || !callKeys.test(key)) {
                conn.send("{\"type\":\"error\",\"error\":\"unknown call\"}");
                conn.close();
                return;
            }
            conn.setAttachment(key);
            rooms.computeIfAbsent(key, k -> new ArrayList<>()).add(conn);
            conn.send("{\"type\":\"session\",\"sessionId\":" + (++nextSession) + "}");
            // what the other side sent before this one came
            List<String> kept = waiting.remove(key);
            if (kept != null) kept.forEach(conn::send);
            return;
        }
        List<WebSocket> others = new ArrayList<>(rooms.get(room));
        others.remove(conn);
        if (others.isEmpty()) {
            waiting.computeIfAbsent(room, k -> new ArrayList<>()).add(text);
        } else {
            for (WebSocket other : others) other.send(text);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String room = conn.getAttachment();
        List<WebSocket> in = room == null ? null : rooms.get(room);
        if (in == null) return;
        in.remove(conn);
        for (WebSocket other : in) if (other.isOpen()) other.send("{\"type\":\"hangup\"}");
        if (in.isEmpty()) {
            rooms.remove(room);
            waiting.remove(room);
        }
    }
}
