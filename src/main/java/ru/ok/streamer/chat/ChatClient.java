/*
 * Keeps one chat WebSocket per client, sends a login when it opens, and passes each received JSON
 * frame to three places in turn: waiting reply handlers, raw-JSON dispatch and parsed-message
 * dispatch through ChatSession. Socket, queue and reply-map state is guarded by lock, and each
 * socket's callbacks are ignored once its CancelableListener is cancelled, so a replaced socket
 * cannot disturb the current one. Messages sent before the server's login reply are queued and
 * flushed in ChatSession.onLogin, while LoginRequest itself skips the queue. Closes and failures
 * reconnect after 3000 ms on retryHandler, and with autoReconnect a silent connection is reopened
 * after reconnectDelayMs.
 */
package ru.ok.streamer.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.LoginRequest;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.MessageJson;
import ru.ok.streamer.chat.message.MessageParser;
import ru.ok.streamer.chat.message.NamesRequest;

public final class ChatClient {
    public static boolean debug;
    /**
     * Shared by every client: when true, each open and each received frame pushes back an idle
     * reconnect (message 1) by reconnectDelayMs.
     */
    public static boolean autoReconnect;
    /**
     * Idle time before that reconnect, 120000 ms by default.
     */
    public static long reconnectDelayMs = TimeUnit.MINUTES.toMillis(2);

    private final int historyCount;
    private final int donatesHistoryCount;
    final OkHttpClient httpClient;
    final String appVersion;
    final long appId;

    private volatile WebSocket socket;
    private volatile CancelableListener socketListener;
    private volatile Runnable pendingReconnect;

    private volatile boolean destroyed;
    private final Object lock = new Object();
    /**
     * True only between the server's login reply (ChatSession.onLogin) and the next disconnect;
     * sends other than login queue while it is false.
     */
    private boolean connected = false;
    private final AtomicBoolean namesEnabled = new AtomicBoolean();

    /**
     * Reply handlers keyed by the seq each request went out with; an entry is removed when a frame
     * with that seq arrives, so each handler runs at most once.
     */
    private final Map<Integer, MessageHandler> pendingResponses = new HashMap<>();
    /**
     * Sends made before login; disconnect does not clear them, and the next onLogin runs them in
     * order.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Message 0 is the failure retry and message 1 the idle reconnect; both reconnect with the url
     * and login string held in obj, unless the client was destroyed meanwhile.
     */
    private final Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                if (destroyed) {
                    return;
                }
                Pair<String, String> pair = (Pair<String, String>) msg.obj;

                connect(pair.first, pair.second);
            }
        }
    };
    final AtomicBoolean foreground = new AtomicBoolean();

    private final MessageDispatcher session;

    public ChatClient(ChatListener handler, boolean namesEnabled, int historyCount, int donatesHistoryCount, boolean foreground, String appVersion, long appId, OkHttpClient httpClient) {
        this.namesEnabled.set(namesEnabled);
        this.historyCount = historyCount;
        this.donatesHistoryCount = donatesHistoryCount;
        this.session = new ChatSession(handler);
        this.foreground.set(foreground);
        this.appVersion = appVersion;
        this.appId = appId;
        this.httpClient = httpClient;
    }

    public void connect(final String url, final String loginString) {
        synchronized (lock) {
            if (destroyed)
                throw new RuntimeException("destroyed");
            // Closes and cancels any previous socket first, so only the newest listener stays
            // active.
            disconnect();
            Request request = new Request.Builder().url(url).build();
            socketListener = new CancelableListener() {
                @Override
                public void onOpen(WebSocket webSocket, final Response response) {
                    if (!isActive())
                        return;
                    send(new LoginRequest(loginString, historyCount, donatesHistoryCount, foreground.get(), appId, appVersion));
                    // Starts the idle timer when autoReconnect is on; onMessage restarts it, so it
                    // fires only after reconnectDelayMs with no frames.
                    scheduleReconnect(url, loginString);
                }

                @Override
                public void onMessage(WebSocket webSocket, final String text) {
                    if (!isActive())
                        return;
                    final JSONObject object;
                    try {
                        object = new JSONObject(text);
                    } catch (JSONException e) {
                        return;
                    }
                    // Reply handlers run before the general dispatch; frames that are not valid
                    // JSON were dropped above without logging or reconnecting.
                    dispatchResponse(object);
                    session.dispatchJson(object);
                    Message2 message = MessageParser.parse(object);
                    session.dispatch(message);
                    scheduleReconnect(url, loginString);
                }

                private void dispatchResponse(final JSONObject object) {
                    // -1 marks a frame without a seq, which cannot answer a request.
                    final int seq = object.optInt("seq", -1);
                    if (seq != -1) {
                        synchronized (lock) {
                            final MessageHandler handler = pendingResponses.remove(seq);
                            if (handler != null) {
                                // Posted to the main looper, so reply handlers run on the main
                                // thread rather than the socket thread.
                                mainHandler.post(() -> handleResponse(handler, object));
                            }
                        }
                    }
                }

                private void handleResponse(MessageHandler handler, JSONObject object) {
                    handler.handleMessage(object);
                }

                // The server closes: the client closes too and reconnects as after a failure.
                @Override
                public void onClosing(WebSocket webSocket, final int code, final String reason) {
                    if (!isActive())
                        return;
                    // Cancelling first makes the onClosed or onFailure that follow for this socket
                    // return early, so one server close schedules one retry.
                    cancel();
                    handleFailure(new Exception("onClosing"), url, loginString);
                }

                @Override
                public void onClosed(WebSocket webSocket, final int code, final String reason) {
                    if (!isActive())
                        return;
                    handleFailure(new Exception("onDisconnected"), url, loginString);
                }

                @Override
                public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
                    if (!isActive())
                        return;
                    handleFailure(t, url, loginString);
                }
            };
            socket = httpClient.newWebSocket(request, socketListener);
            // Kept so setForeground can reopen with the same url and login; disconnect sets it
            // back to null.
            pendingReconnect = () -> reconnect(url, loginString);
        }
    }

    /**
     * Cancels before closing so the old socket's close callbacks don't schedule a failure retry,
     * then opens a fresh socket; it is run from setForeground with lock already held.
     */
    private void reconnect(final String url, final String loginString) {
        if (ChatClient.debug)
            Log.w("streamer-chat", "reopen");
        socketListener.cancel();
        socket.close(3000, null);
        socket = null;
        connect(url, loginString);
    }

    private void scheduleReconnect(String url, String loginString) {
        if (!autoReconnect || destroyed)
            return;
        // Removing the pending message first keeps a single idle reconnect queued; with the
        // default 2 min delay, frames every 30 s keep pushing it back so it never fires.
        retryHandler.removeMessages(1);
        Message msg = retryHandler.obtainMessage(1);
        msg.obj = new Pair<>(url, loginString);
        retryHandler.sendMessageDelayed(msg, reconnectDelayMs);
    }

    public void setForeground(boolean foreground) {
        // compareAndSet succeeds only when the value changes, so repeating the same value does
        // nothing; a change reopens the socket so the next LoginRequest carries the new flag.
        if (this.foreground.compareAndSet(!foreground, foreground)) {
            synchronized (lock) {
                if (pendingReconnect != null)
                    pendingReconnect.run();
            }
        }
    }

    public void setNamesEnabled(boolean namesEnabled) {
        this.namesEnabled.set(namesEnabled);
    }

    private void handleFailure(Throwable t, String url, String loginString) {
        synchronized (lock) {
            if (ChatClient.debug)
                Log.e("streamer-chat", "retry: " + t.getMessage());
            disconnect();
            if (destroyed)
                return;
            // Clearing both kinds leaves one pending retry, 3000 ms out, even when several
            // callbacks fail in a row.
            retryHandler.removeMessages(0);
            retryHandler.removeMessages(1);
            Message msg = retryHandler.obtainMessage(0);
            msg.obj = new Pair<>(url, loginString);
            retryHandler.sendMessageDelayed(msg, 3000);
        }
    }

    public boolean send(final Message2 message) {
        return sendMessage(message, null);
    }

    private void writeMessage(WebSocket socket, Message2 message, MessageHandler handler) {
        // Callers must hold lock: the handler is put in pendingResponses under the same lock
        // dispatchResponse takes, so a reply cannot be looked up before its handler is registered.
        if (!Thread.holdsLock(lock))
            throw new AssertionError();
        // Every write takes a fresh seq, replacing the one set when the message was built.
        message.seq = Message2.nextSeq();
        socket.send(MessageJson.toJsonString(message));
        if (handler != null)
            pendingResponses.put(message.seq, handler);
    }

    private void sendQueued(final Message2 message, MessageHandler handler) {
        sendMessage(message, handler);
    }

    public boolean sendMessage(final Message2 message, final MessageHandler handler) {
        Runnable r = () -> sendQueued(message, handler);
        synchronized (lock) {
            // Login goes out as soon as a socket exists, because connected only turns true once
            // the server answers it.
            if (message instanceof LoginRequest) {
                if (socket == null)
                    return false;
                writeMessage(socket, message, handler);
                return true;
            }
            if (socket == null || !connected) {
                // A queued send returns false; after login the runnable re-enters sendMessage with
                // connected true, and the message is written then.
                pendingActions.add(r);
                return false;
            } else {
                writeMessage(socket, message, handler);
                return true;
            }
        }
    }

    public void destroy() {
        synchronized (lock) {
            // A second destroy throws, and so does any connect afterwards.
            if (destroyed)
                throw new RuntimeException("destroyed");
            destroyed = true;
            // Drops pending retries so nothing reconnects after destroy.
            retryHandler.removeMessages(0);
            retryHandler.removeMessages(1);
            disconnect();
        }
    }

    public void disconnect() {
        synchronized (lock) {
            connected = false;
            pendingReconnect = null;
            if (socketListener != null)
                socketListener.cancel();
            socketListener = null;
            if (socket != null) {
                socket.close(1000, null);
                socket = null;
            }
        }
    }

    /**
     * Listener with a cancel flag that each callback checks first; the flag is set once and never
     * cleared.
     */
    private abstract static class CancelableListener extends WebSocketListener {
        final AtomicBoolean cancelled = new AtomicBoolean();

        final boolean isActive() {
            return !cancelled.get();
        }

        final void cancel() {
            cancelled.set(true);
        }
    }

    /**
     * MessageDispatcher whose login and onlines hooks drive this client's connection state.
     */
    final class ChatSession extends MessageDispatcher {
        public ChatSession(ChatListener handler) {
            super(handler);
        }

        @Override
        protected void onOnlines() {
            super.onOnlines();
            // When names are enabled, each onlines update asks the server for the names list.
            if (namesEnabled.get())
                send(new NamesRequest());
        }

        @Override
        protected void onLogin() {
            super.onLogin();
            synchronized (lock) {
                if (socket != null) {
                    // Counts as connected only if no disconnect dropped the socket meanwhile;
                    // queued sends run under lock in the order added, and the queue is then
                    // emptied.
                    connected = true;
                    for (Runnable action : pendingActions) {
                        action.run();
                    }
                    pendingActions.clear();
                }
            }
            if (namesEnabled.get())
                send(new NamesRequest());
        }
    }
}
