// Stand-in for the app's live chat server (the "wss://" + live_stream.chat_server socket that
// ru.ok.streamer.chat.ChatClient opens): a WebSocket server over Java-WebSocket, with the API stand-in's TLS key,
// on the address the hosts file gives the API host. It keeps one room per live video, over the API stand-in's store.
package ru.ok.live.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;

/**
 * Frames are JSON objects as ChatClient and MessageParser speak them: {"type", "seq"} and, for type SYSTEM, a
 * "systemType". A client first sends LOGIN with the login_string that video.get gave it (ApiStore.chatLogin);
 * anything else before that is refused. Requests that change something (USER_BLOCK, MSG_DEL, MSG_BLOCK) are
 * answered with their seq and "success"; what others must see is sent to every client of the same video without
 * a seq. Texts and likes are also kept with their time into the stream, for url_chat_archive (ApiStub /chat/). A
 * video's poll (the seed's "_poll") is the annotation CURRENT_ANNOTATION asks for; its answers are counted per user.
 * The poll opens when first handed out and ends after its time (the seed's "duration", in seconds; else 600): then
 * everyone in the room gets its result (POLL_RESULT). Each viewer's join and leave times are kept, for the view time.
 */
final class ChatStub extends TlsSocketServer {
    static final int PORT = 8443;
    private static final String[] OWNER_PERMISSIONS = {"DELETE_MESSAGES", "BLOCK_CHAT", "BLOCK_USERS"};

    private final ApiStore store;
    /** The call signalling stand-in's address (SignalingStub), handed out with each call's key. */
    private final String signaling;
    private final java.security.SecureRandom random = new java.security.SecureRandom();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Ends polls when their time is up. */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-stub-polls");
        t.setDaemon(true);
        return t;
    });
    private int nextMsgId;

    /** The clients of one video, its texts and donations, and whether only its owner may write. */
    private static final class Room {
        final Set<WebSocket> clients = new LinkedHashSet<>();
        final List<JsonObject> texts = new ArrayList<>();
        final List<JsonObject> donates = new ArrayList<>();
        final JsonArray archive = new JsonArray();
        /** The answer each user gave to the video's poll. */
        final Map<String, Long> votes = new LinkedHashMap<>();
        /** When the poll's time is up (0 until it is first handed out), and whether it has ended. */
        long pollEnds;
        boolean pollEnded;
        final List<Call> calls = new ArrayList<>();
        boolean messagesBlocked;
    }

    /** A viewer's call to the streamer: CALLING until the streamer answers, then ACCEPTED; its key opens the signalling room. */
    private static final class Call {
        final String id;
        final String key;
        final String uid;
        final long time = System.currentTimeMillis();
        String state = "CALLING";

        Call(String id, String key, String uid) {
            this.id = id;
            this.key = key;
            this.uid = uid;
        }
    }

    /** A logged-in client: its video and user ("" when anonymous). */
    private static final class Client {
        final String vid;
        final String uid;
        final boolean owner;
        /** A viewer's time in the chat: [join, leave] in ms, in the video's "_visits_ms" (ApiStore.ended sums them). */
        final JsonArray visit = new JsonArray();

        Client(String vid, String uid, boolean owner) {
            this.vid = vid;
            this.uid = uid;
            this.owner = owner;
        }
    }

    ChatStub(String host, ApiStore store, SSLContext ssl) throws Exception {
        super(host, PORT, ssl);
        this.store = store;
        this.signaling = "wss://" + host + ":" + SignalingStub.PORT + "/publish";
        store.chatServer = host + ":" + PORT;
        store.chat = this;
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        timer.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            Client c = conn.getAttachment();
            if (c == null) return;
            Room room = room(c.vid);
            room.clients.remove(conn);
            c.visit.add(System.currentTimeMillis());
            JsonObject gone = connect(c, "DISCONNECT");
            for (WebSocket other : room.clients) send(other, gone);
            onlines(room, c.vid);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = str(m, "type");
        String kind = "SYSTEM".equals(type) ? str(m, "systemType") : type;
        int seq = m.has("seq") ? m.get("seq").getAsInt() : -1;
        synchronized (store) {
            Client c = conn.getAttachment();
            if (c == null) {
                if ("LOGIN".equals(kind)) login(conn, m, seq);
                else error(conn, seq, "NOT_LOGGED_IN");
                return;
            }
            Room room = room(c.vid);
            switch (String.valueOf(kind)) {
                case "NAMES":
                    send(conn, names(room, seq));
                    break;
                case "TEXT":
                    text(conn, c, room, m, seq);
                    break;
                case "LIKE": {
                    JsonObject like = message("LIKE");
                    like.addProperty("count", Math.max(1, m.has("count") ? m.get("count").getAsInt() : 1));
                    archive(c, room, like);
                    for (WebSocket to : room.clients) send(to, like);
                    break;
                }
                case "TYPING": {
                    JsonObject typing = message("TYPING");
                    typing.addProperty("userId", c.uid);
                    typing.addProperty("code", m.has("code") ? m.get("code").getAsInt() : 0);
                    for (WebSocket to : room.clients) if (to != conn) send(to, typing);
                    break;
                }
                case "USER_BLOCK":
                    send(conn, result("USER_BLOCK", seq, c.owner && blockUser(c, room, m)));
                    break;
                case "MSG_DEL":
                    send(conn, result("MSG_DEL", seq, deleteText(conn, c, room, str(m, "msgId"))));
                    break;
                case "MSG_BLOCK": {
                    if (c.owner) {
                        room.messagesBlocked = "true".equals(str(m, "block"));
                        JsonObject block = message("MSG_BLOCK");
                        block.addProperty("block", room.messagesBlocked);
                        for (WebSocket to : room.clients) send(to, block);
                    }
                    send(conn, result("MSG_BLOCK", seq, c.owner));
                    break;
                }
                case "CURRENT_ANNOTATION":
                    if (store.row("videos", c.vid).has("_poll")) send(conn, poll(c.vid, room));
                    break;
                case "ANNOTATION_POLL_ANSWER":
                    vote(c, room, m);
                    break;
                case "STREAM_CALL_KEY":
                    callKey(conn, c, room, seq);
                    break;
                case "STREAM_CALL_LIST":
                    send(conn, callList(room, seq));
                    break;
                case "STREAM_CALL_ANSWER":
                case "STREAM_CALL_PLAY": {
                    Call call = c.owner ? call(room, str(m, "callId")) : null;
                    if (call == null) {
                        error(conn, seq, "error.not_permit");
                    } else if ("STREAM_CALL_PLAY".equals(kind)) {
                        JsonObject play = result(kind, seq, true);
                        play.addProperty("url", signaling);
                        play.addProperty("callKey", call.key);
                        send(conn, play);
                    } else {
                        call.state = "ACCEPTED";
                        send(conn, result(kind, seq, true));
                        callsChanged(room);
                    }
                    break;
                }
                case "STREAM_CALL_HANGUP": {
                    Call call = call(room, str(m, "callId"));
                    if (call != null && (c.owner || call.uid.equals(c.uid))) {
                        room.calls.remove(call);
                        JsonObject ended = message("STREAM_CALL_ENDED");
                        ended.addProperty("callId", call.id);
                        for (WebSocket to : room.clients) send(to, ended);
                        callsChanged(room);
                    }
                    break;
                }
                case "KARAOKE_SONG": { // the songs the owner starts, for the statistics' song count (ApiStore.ended)
                    JsonArray sung = array(store.row("videos", c.vid), "_sung");
                    if (c.owner && "START".equals(str(m, "karaokeType")) && !sung.contains(m.get("songId"))) sung.add(m.get("songId"));
                    store.row("videos", c.vid).addProperty("_songs", sung.size());
                    break;
                }
                case "STREAM_PAUSE":
                case "STREAM_CONT":
                    if (c.owner) for (WebSocket to : room.clients) if (to != conn) send(to, message(kind));
                    break;
                default:
                    error(conn, seq, "UNKNOWN_TYPE " + kind);
            }
        }
    }

    /** LOGIN: the reply carries the user's state in the room, the last texts and donations, then the donation status; the others hear of it. */
    private void login(WebSocket conn, JsonObject m, int seq) {
        String[] who = store.chatLogins.get(str(m, "loginString"));
        JsonObject video = who == null ? null : store.row("videos", who[0]);
        if (video == null) {
            error(conn, seq, "AUTH_LOGIN");
            conn.close();
            return;
        }
        Client c = new Client(who[0], who[1], who[1].equals(str(video, "owner_id")));
        Room room = room(c.vid);
        conn.setAttachment(c);
        room.clients.add(conn);
        c.visit.add(System.currentTimeMillis());
        if (!c.owner) array(video, "_visits_ms").add(c.visit);
        JsonObject r = message("SYSTEM");
        r.addProperty("systemType", "LOGIN");
        r.addProperty("seq", seq);
        r.addProperty("userId", c.uid);
        r.addProperty("anonymous", c.uid.isEmpty());
        r.addProperty("owner", c.owner);
        r.addProperty("messagesBlocked", room.messagesBlocked);
        r.addProperty("userBlocked", blocked(c));
        r.addProperty("onlines", room.clients.size());
        r.add("history", last(room.texts, count(m, "historyCount")));
        r.add("donatesHistory", last(room.donates, count(m, "donatesHistoryCount")));
        JsonArray permissions = new JsonArray();
        if (c.owner) for (String p : OWNER_PERMISSIONS) permissions.add(p);
        r.add("permissions", permissions);
        send(conn, r);
        JsonObject status = message("DONATE_STATUS"); // the goal and top donors so far, as those who came before heard them
        for (Map.Entry<String, JsonElement> e : store.donateStatus(c.vid).entrySet()) status.add(e.getKey(), e.getValue());
        send(conn, status);
        JsonObject joined = connect(c, "CONNECT");
        for (WebSocket other : room.clients) if (other != conn) send(other, joined);
        onlines(room, c.vid);
        if (!"ONLINE".equals(str(video, "status"))) send(conn, message("STREAM_END"));
    }

    /** TEXT from a signed-in user who may write: every client gets it, the writer with its seq as the answer. */
    private void text(WebSocket conn, Client c, Room room, JsonObject m, int seq) {
        String text = str(m, "text");
        if (c.uid.isEmpty() || blocked(c) || room.messagesBlocked && !c.owner || text == null || text.trim().isEmpty()) {
            error(conn, seq, "TEXT_REFUSED");
            return;
        }
        JsonObject t = message("TEXT");
        t.addProperty("msgId", String.valueOf(++nextMsgId));
        t.addProperty("text", text);
        t.addProperty("userId", c.uid);
        t.add("userInfo", userInfo(c.uid));
        room.texts.add(t);
        archive(c, room, t);
        array(store.row("videos", c.vid), "_chat_texts_ms").add(System.currentTimeMillis()); // for the statistics
        for (WebSocket to : room.clients) {
            JsonObject copy = t.deepCopy();
            if (to == conn) copy.addProperty("seq", seq);
            send(to, copy);
        }
    }

    /** STREAM_CALL_KEY from a signed-in viewer: a new call, its key and the signalling address; the owner hears the count. */
    private void callKey(WebSocket conn, Client c, Room room, int seq) {
        if (c.uid.isEmpty() || c.owner) {
            error(conn, seq, "error.not_permit");
            return;
        }
        Call call = new Call(String.valueOf(++nextMsgId), Long.toHexString(random.nextLong()), c.uid);
        room.calls.add(call);
        JsonObject r = result("STREAM_CALL_KEY", seq, true);
        r.addProperty("url", signaling);
        r.addProperty("callKey", call.key);
        r.addProperty("callId", call.id);
        send(conn, r);
        callsChanged(room);
    }

    /** The owner hears how many calls wait; everyone hears the calls now accepted. */
    private void callsChanged(Room room) {
        JsonObject count = message("STREAM_CALL_INCOMING_COUNT"), accepted = message("STREAM_CALL_ACCEPTED");
        count.addProperty("count", room.calls.stream().filter(x -> x.state.equals("CALLING")).count());
        accepted.add("calls", calls(room, "ACCEPTED"));
        for (WebSocket to : room.clients) {
            if (((Client) to.getAttachment()).owner) send(to, count);
            send(to, accepted);
        }
    }

    private JsonObject callList(Room room, int seq) {
        JsonObject r = result("STREAM_CALL_LIST", seq, true);
        r.addProperty("hasMore", false);
        r.add("acceptedCalls", calls(room, "ACCEPTED"));
        r.add("incomingCalls", calls(room, "CALLING"));
        return r;
    }

    /** The room's calls in a state, as WebRtcCall reads them. */
    private JsonArray calls(Room room, String state) {
        JsonArray a = new JsonArray();
        for (Call call : room.calls) {
            if (!call.state.equals(state)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("callId", call.id);
            o.addProperty("userId", call.uid);
            o.add("userData", userInfo(call.uid));
            o.addProperty("state", call.state);
            o.addProperty("callTime", call.time);
            a.add(o);
        }
        return a;
    }

    private static Call call(Room room, String id) {
        for (Call call : room.calls) if (call.id.equals(id)) return call;
        return null;
    }

    /** Whether a call key was given out and its call goes on (for SignalingStub). */
    boolean isCallKey(String key) {
        synchronized (store) {
            for (Room room : rooms.values()) for (Call call : room.calls) if (call.key.equals(key)) return true;
            return false;
        }
    }

    /** USER_BLOCK by the owner: the owner's chat block list (as video.blockLiveChatUser keeps it). */
    private boolean blockUser(Client owner, Room room, JsonObject m) {
        String uid = str(m, "userId");
        if (uid == null || store.row("users", uid) == null) return false;
        boolean block = "true".equals(str(m, "block"));
        JsonArray list = array(store.row("users", owner.uid), "_chat_blocked");
        list.remove(new JsonPrimitive(uid));
        if (block) list.add(uid);
        JsonObject note = message("USER_BLOCK");
        note.addProperty("block", block);
        for (WebSocket to : room.clients) if (uid.equals(((Client) to.getAttachment()).uid)) send(to, note);
        if (block && "true".equals(str(m, "removeComments"))) {
            room.texts.removeIf(t -> uid.equals(str(t, "userId")));
            JsonObject removed = message("DELETE_ACTIVITY");
            removed.addProperty("userId", uid);
            for (WebSocket to : room.clients) send(to, removed);
        }
        return true;
    }

    /** MSG_DEL by the text's writer or one who may delete messages; the others are told. */
    private boolean deleteText(WebSocket conn, Client c, Room room, String msgId) {
        for (JsonObject t : room.texts) {
            if (!str(t, "msgId").equals(msgId)) continue;
            if (!c.owner && !c.uid.equals(str(t, "userId"))) return false;
            room.texts.remove(t);
            JsonObject del = message("MSG_DEL");
            del.addProperty("msgId", msgId);
            for (WebSocket to : room.clients) if (to != conn) send(to, del);
            return true;
        }
        return false;
    }

    /** A paid donation (ApiStub.pay; none when only the goal changed): the video's clients get it and the video's new donation status. */
    void donated(String vid, JsonObject donation, JsonObject status) {
        synchronized (store) {
            Room room = room(vid);
            JsonObject d = message("DONATE");
            if (donation != null) {
                for (Map.Entry<String, JsonElement> e : donation.entrySet()) d.add(e.getKey(), e.getValue());
                room.donates.add(d);
            }
            JsonObject s = message("DONATE_STATUS");
            for (Map.Entry<String, JsonElement> e : status.entrySet()) s.add(e.getKey(), e.getValue());
            for (WebSocket to : room.clients) {
                if (donation != null) send(to, d);
                send(to, s);
            }
        }
    }

    /** The video's live stream ended: its clients are told. */
    void ended(String vid) {
        synchronized (store) {
            for (WebSocket to : room(vid).clients) send(to, message("STREAM_END"));
        }
    }

    /** The texts and likes of a video, with their time into the stream, as CommentsLoader replays them. */
    String archive(String vid) {
        synchronized (store) {
            return room(vid).archive.toString();
        }
    }

    private void archive(Client c, Room room, JsonObject m) {
        JsonObject video = store.row("videos", c.vid);
        long start = video.has("created_ms") ? video.get("created_ms").getAsLong() : 0;
        JsonObject a = m.deepCopy();
        a.addProperty("timestamp", Math.max(1, System.currentTimeMillis() - start));
        room.archive.add(a);
    }

    private JsonObject names(Room room, int seq) {
        Set<String> named = new LinkedHashSet<>();
        int anonymous = 0;
        for (WebSocket to : room.clients) {
            String uid = ((Client) to.getAttachment()).uid;
            if (uid.isEmpty()) anonymous++;
            else if (!((Client) to.getAttachment()).owner) named.add(uid); // the streamer is no viewer (as in onlines)
        }
        JsonObject n = message("SYSTEM");
        n.addProperty("systemType", "NAMES");
        n.addProperty("seq", seq);
        JsonArray users = new JsonArray();
        for (String uid : named) {
            JsonObject u = userInfo(uid);
            u.addProperty("id", uid);
            users.add(u);
        }
        n.add("userInfos", users);
        n.addProperty("anonCount", anonymous);
        n.addProperty("uniqueCount", named.size());
        n.addProperty("totalCount", room.clients.size());
        return n;
    }

    /** Tells the room how many viewers its chat has (its clients but the owner); also keeps their peak in the store, for the statistics. */
    private void onlines(Room room, String vid) {
        int viewers = 0;
        for (WebSocket to : room.clients) if (!((Client) to.getAttachment()).owner) viewers++;
        JsonObject video = store.row("videos", vid);
        if (video != null) {
            video.addProperty("_viewers_peak", Math.max(viewers, video.has("_viewers_peak") ? video.get("_viewers_peak").getAsInt() : 0));
        }
        JsonObject o = message("SYSTEM");
        o.addProperty("systemType", "ONLINES");
        o.addProperty("onlines", viewers);
        for (WebSocket to : room.clients) send(to, o);
    }

    private JsonObject connect(Client c, String status) {
        JsonObject o = message("SYSTEM");
        o.addProperty("systemType", "CONNECT");
        o.addProperty("status", status);
        o.addProperty("owner", c.owner);
        if (!c.uid.isEmpty()) {
            o.addProperty("userId", c.uid);
            o.add("userInfo", userInfo(c.uid));
        }
        return o;
    }

    /** A user as the chat's UserInfo reads it. */
    private JsonObject userInfo(String uid) {
        JsonObject u = store.user(store.row("users", uid)), o = new JsonObject();
        o.addProperty("firstName", str(u, "first_name"));
        o.addProperty("lastName", str(u, "last_name"));
        o.addProperty("avatarUrl", str(u, "pic128x128"));
        o.addProperty("gender", "female".equals(str(u, "gender")) ? 2 : 1);
        return o;
    }

    private boolean blocked(Client c) {
        JsonObject owner = store.row("users", str(store.row("videos", c.vid), "owner_id"));
        return !c.uid.isEmpty() && owner != null && array(owner, "_chat_blocked").contains(new JsonPrimitive(c.uid));
    }

    private Room room(String vid) {
        return rooms.computeIfAbsent(vid, k -> {
            Room room = new Room();
            JsonObject video = store.row("videos", vid);
            room.messagesBlocked = video != null && video.has("_block_comments"); // the stream was created with comments off
            return room;
        });
    }

    /**
     * The video's poll (its seed "_poll": id, type, description, multiple, choice limits, answers, duration) as an
     * ANNOTATION, with the votes so far and the time it has left; once ended, its result (POLL_RESULT).
     */
    private JsonObject poll(String vid, Room room) {
        JsonObject question = store.row("videos", vid).getAsJsonObject("_poll").deepCopy();
        long now = System.currentTimeMillis();
        if (room.pollEnds == 0) {
            room.pollEnds = now + (question.has("duration") ? question.get("duration").getAsLong() * 1000 : 600_000);
            timer.schedule(() -> endPoll(vid, room), room.pollEnds - now, TimeUnit.MILLISECONDS);
        }
        question.addProperty("canAnswer", !room.pollEnded);
        question.addProperty("finished", room.pollEnded);
        for (JsonElement a : question.getAsJsonArray("answers")) {
            long id = a.getAsJsonObject().get("id").getAsLong();
            a.getAsJsonObject().addProperty("answeredCounter", room.votes.values().stream().filter(v -> v == id).count());
        }
        JsonObject data = new JsonObject();
        data.addProperty("type", room.pollEnded ? "POLL_RESULT" : "POLL");
        data.addProperty("duration", room.pollEnded ? 60_000 : room.pollEnds - now); // a result shows for a minute
        data.add("pollQuestionData", question);
        JsonObject o = message("ANNOTATION");
        o.add("annotationFullData", data);
        return o;
    }

    /** ANNOTATION_POLL_ANSWER while the poll runs: one answer a user (the last counts); everyone in the room gets the new counts. */
    private void vote(Client c, Room room, JsonObject m) {
        if (room.pollEnded) return;
        room.votes.put(c.uid, m.get("answerId").getAsLong());
        JsonObject counters = new JsonObject();
        for (long answer : room.votes.values()) {
            String key = String.valueOf(answer);
            counters.addProperty(key, counters.has(key) ? counters.get(key).getAsInt() + 1 : 1);
        }
        JsonObject stats = message("ANNOTATION_POLL_QUESTION_STATS");
        stats.addProperty("questionId", m.get("questionId").getAsLong());
        stats.add("counters", counters);
        for (WebSocket to : room.clients) send(to, stats);
    }

    /** The poll's time is up: it takes no more answers, and everyone in the room gets its result. */
    private void endPoll(String vid, Room room) {
        synchronized (store) {
            room.pollEnded = true;
            JsonObject result = poll(vid, room);
            for (WebSocket to : room.clients) send(to, result);
        }
    }

    private static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static JsonObject result(String systemType, int seq, boolean success) {
        JsonObject o = message("SYSTEM");
        o.addProperty("systemType", systemType);
        o.addProperty("seq", seq);
        o.addProperty("success", success);
        return o;
    }

    private static void error(WebSocket conn, int seq, String error) {
        JsonObject o = message("SYSTEM");
        o.addProperty("systemType", "ERROR");
        o.addProperty("seq", seq);
        o.addProperty("error", error);
        o.addProperty("message", error);
        send(conn, o);
    }

    private static JsonArray last(List<JsonObject> all, int count) {
        JsonArray a = new JsonArray();
        for (JsonObject o : all.subList(Math.max(0, all.size() - count), all.size())) a.add(o);
        return a;
    }

    private static int count(JsonObject m, String key) {
        return m.has(key) ? m.get(key).getAsInt() : 0;
    }

    private static JsonArray array(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void send(WebSocket to, JsonObject o) {
        if (to.isOpen()) to.send(o.toString());
    }
}
