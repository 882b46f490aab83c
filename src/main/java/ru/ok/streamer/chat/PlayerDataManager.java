/*
 * Connects one stream's chat to the player UI and fans chat events out to listener sets. The
 * ChatListener handle methods may run off the main thread. They update the shared viewer counters,
 * the user list and the block flags, then post a dispatch step to the main-thread Handler, which
 * walks the registered callbacks in posting order. Outgoing actions such as text, likes, calls,
 * polls and blocks are queued on the supplied Executor and sent through ChatClient. Block, unblock
 * and delete results come back through a ResultReceiver. start must run once before anything
 * flows: it either opens a socket connection or loads archived comments through CommentsLoader.
 * destroy clears every listener and stops both sources.
 */
package ru.ok.streamer.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.ChatResources;
import ru.ok.streamer.chat.message.AlikeMessage;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.CallRequest;
import ru.ok.streamer.chat.message.ConnectMessage;
import ru.ok.streamer.chat.message.DeleteActivityMessage;
import ru.ok.streamer.chat.message.DeleteMessage;
import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LikeMessage;
import ru.ok.streamer.chat.message.LikeRequest;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.MessageBlockMessage;
import ru.ok.streamer.chat.message.MessageBlockRequest;
import ru.ok.streamer.chat.message.MessageDeleteRequest;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OnlinesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.OutgoingTextMessage;
import ru.ok.streamer.chat.message.ScreenMessage;
import ru.ok.streamer.chat.message.StreamContMessage;
import ru.ok.streamer.chat.message.StreamContRequest;
import ru.ok.streamer.chat.message.StreamEndMessage;
import ru.ok.streamer.chat.message.StreamPauseMessage;
import ru.ok.streamer.chat.message.StreamPauseSystemMessage;
import ru.ok.streamer.chat.message.StreamRefreshMessage;
import ru.ok.streamer.chat.message.SystemMessage2;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.TypingMessage;
import ru.ok.streamer.chat.message.TypingSystemMessage;
import ru.ok.streamer.chat.message.UserBlockMessage;
import ru.ok.streamer.chat.message.UserBlockRequest;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.annotation.Annotation;
import ru.ok.streamer.annotation.CurrentAnnotation;
import ru.ok.streamer.annotation.PollAnswerAnnotation;
import ru.ok.streamer.annotation.PollQuestionStatsAnnotation;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.messages.MessageType;
import ru.ok.streamer.model.Gift;

public final class PlayerDataManager implements ChatListener {

    /**
     * dispatchWriteAccess picks one value from the login and block flags, and a user block wins
     * over a messaging block. canSend and hintResourceId tell the input field whether sending
     * works and which hint string to show.
     */
    public enum WriteAccess {
        ALLOWED(true, ChatResources.Strings.inputHint),
        USER_BLOCKED(false, ChatResources.Strings.closedHint),
        MESSAGING_BLOCKED(false, ChatResources.Strings.closedHint);

        public final boolean canSend;
        public final int hintResourceId;

        WriteAccess(boolean canSend, int hintResourceId) {
            this.canSend = canSend;
            this.hintResourceId = hintResourceId;
        }
    }

    public enum Role {
        Viewer,
        Streamer
    };

    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     * Most calls are posted to the main thread. The exceptions are onNoStream from start and
     * addCallback and onHistory from loadHistory, which run on the calling thread.
     */
    public interface PlayerCallback extends OrientationListener {

        @Override
        default void onOrientation(OrientationMessage message) {
        }

        default void onCounts(int total, int anonymous) {
        }

        default void onMessageDeleted(String msgId) {
        }

        default void onDeleteActivity(String userId, String groupId) {
        }

        default void onHistory(List<Message2> messages) {
        }

        default void onUserConnected(UserInfo user, boolean connected) {
        }

        default void onDonate(Donate donate, boolean replay){}

        default void onDonateStatus(DonateStatus donate){}

        default void onMessage(Message2 message) {
        }

        default void onMessageType(MessageType messageType) {
        }

        default void onCall(CallMessage message) {
        }

        default void onKaraoke(KaraokeMessage karaokeSong) {
        }

        default void onNames(NamesMessage message) {
        }

        default void onLogin(boolean messagingBlocked, LoginMessage message) {
        }

        default void onLike(int count) {
        }

        default void onUserState(UserInfo user, boolean isTyping) {
        }

        default void onOrientationIgnored(int orientation) {
        }

        default void onStreamEnd() {
        }

        default void onNoStream() {
        }

        default void onStreamPause() {
        }

        default void onStreamCont() {
        }

        default void onScreen() {
        }

        default void setCanWrite(WriteAccess canWrite) {
        }

        default void onUserHighlight(UserInfo user, boolean isHighlight) {
        }
    }

    /**
     * Only dispatchStreamRefresh calls into this listener, on the main thread.
     */
    public interface StateListener {

        default void onStreamRefresh(StreamRefreshMessage message) {
        }

    }

    /**
     * Both methods are called on the main thread. A listener added through addStatsListener also
     * gets the last unexpired annotation at once, on the thread that adds it.
     */
    public interface StatsListener {

        void onPollStats(long pollId, LongSparseArray<Integer> stats);

        void onAnnotation(Annotation annotation);
    }

    /**
     * These sets are plain HashSets iterated by the dispatch methods on the main thread; destroy
     * clears all four.
     */
    private final Set<PlayerCallback> callbacks;
    private final Set<StateListener> stateListeners;
    private final Set<OrientationListener> orientationListeners;
    private final Set<StatsListener> statsListeners;
    /**
     * Both counters are written in the handle methods and read on the main thread in sendCounts.
     * Unmatched disconnect events can drive them below zero, which is why sendCounts and
     * getViewersCount clamp at zero.
     */
    private final AtomicInteger totalCount = new AtomicInteger();
    private final AtomicInteger anonymousCount = new AtomicInteger();

    private final Executor executor;
    /**
     * Only setActive and isActive touch this flag; nothing else in the class reads it.
     */
    private boolean active = false;
    /**
     * handleNames replaces the whole list, and handleConnect adds to or removes from it. Because
     * it is a CopyOnWriteArrayList, hasUser and getUsers can iterate a snapshot while socket
     * handlers change it.
     */
    private volatile List<UserInfo> users;
    /**
     * Together with typingIntervalMs, this throttles INPUT_MESSAGE typing notifications in
     * sendTyping; it holds the elapsedRealtime of the last one sent.
     */
    private long lastTypingMs = 0;
    public int typingIntervalMs = 1000;
    private Role role;


    /**
     * Returns false for an empty id or before any user list exists. Otherwise it scans linearly,
     * skipping null entries and comparing userId with TextUtils.equals.
     */
    public boolean hasUser(String userId) {
        if (TextUtils.isEmpty(userId) || users == null) {
            return false;
        }
        for (UserInfo u : users) {
            if (u != null && TextUtils.equals(userId, u.userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fresh copy, so callers can change it without touching the shared list, and a new
     * empty list before any user is known.
     */
    public ArrayList<UserInfo> getUsers() {
        return users != null ? new ArrayList<>(users) : new ArrayList<>();
    }

    /**
     * Posting every dispatch step to this Handler keeps callback calls on the UI thread and in
     * arrival order; destroy drops any posts still pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CommentsLoader commentsLoader;
    /**
     * historySize caps history. history keeps the latest dispatched texts, donates and donate
     * statuses, and is null when the size is zero or less, which turns addToHistory into a no-op.
     */
    private final int historySize;
    private final LinkedList<Message2> history;
    /**
     * Maps a JSON "type" value to the handlers that dispatchJson calls for raw frames of that
     * type.
     */
    private final Map<String, Set<MessageHandler>> handlers = new HashMap<>();

    private Gift gift;
    private volatile String currentUserId;
    /**
     * Written by dispatchAnnotation on the main thread, and replayed by addStatsListener while it
     * has not expired.
     */
    private Annotation lastAnnotation;

    /**
     * These flags are volatile because the socket handlers write them and dispatchWriteAccess
     * reads them later on the main thread.
     */
    private volatile boolean messagesBlocked;
    private volatile boolean userBlocked;
    private volatile boolean moderationEnabled;
    private volatile boolean donatesEnabled;
    private volatile boolean groupStream;

    /**
     * Set first in destroy. Only dispatchJson checks it, so a JSON post that lands after destroy
     * does nothing.
     */
    private volatile boolean destroyed;

    public void setCommentsCallback(CommentsLoader.KaraokeLoadCallback loadCallback) {
        commentsLoader.setCallback(loadCallback);
    }

    public void applyKaraokeNames(LongSparseArray<String> tokenToName) {
        commentsLoader.applyKaraokeNames(tokenToName);
    }

    /**
     * This is the raw value and can be negative, unlike getViewersCount and the numbers sendCounts
     * reports.
     */
    public int getAnonymousCount() {
        return anonymousCount.get();
    }

    /** Viewers online, anonymous ones included, as last reported to callbacks. */
    public int getViewersCount() {
        return Math.max(0, totalCount.get());
    }

    private ChatClient chatClient;

    /**
     * Both ChatClient and CommentsLoader get this manager as their listener, so their events come
     * back through the handle methods. For example, historySize 50 keeps the last 50 history
     * entries, and 0 or a negative value disables history.
     */
    public PlayerDataManager(boolean donatesEnabled, int historyCount, int donatesHistoryCount, boolean foreground, String appVersion, long appId,
                             Executor executor, okhttp3.OkHttpClient httpClient, int historySize, Role role) {
        this.callbacks = new HashSet<>();
        this.stateListeners = new HashSet<>();
        this.orientationListeners = new HashSet<>();
        this.statsListeners = new HashSet<>();
        this.executor = executor;
        // ChatSubscriptions passes its donates flag first.
        this.donatesEnabled = donatesEnabled;

        this.chatClient = new ChatClient(this, donatesEnabled, historyCount, donatesHistoryCount, foreground, appVersion, appId, httpClient);
        this.commentsLoader = new CommentsLoader(this, httpClient);
        this.historySize = historySize > 0 ? historySize : 0;
        this.history = historySize > 0 ? new LinkedList<Message2>() : null;
        this.role = role;
    }

    /**
     * A second call throws AssertionError, so one manager serves one gift.
     */
    public void start(Gift gift) {
        if (this.gift != null) {
            throw new AssertionError();
        }
        this.gift = gift;
        // With a socket host the chat is live. Otherwise the counts come from the gift (a live
        // stream's online viewers in its badge, else its views) and comments are loaded from
        // gift.chatArchiveUrl, or callbacks are told there is no stream.
        if (hasSocketUrl()) {
            // The badge carries the chat server in name and the login token in url.
            String socketUrl = "wss://" + gift.badge.chatServer;
            chatClient.connect(socketUrl, gift.badge.loginString);
        } else {
            // With a badge but no chat server, hasSocketUrl is false and the badge's onlineViewers
            // is used. With no badge at all, the gift's totalViews is used.
            totalCount.set(gift.badge != null ? gift.badge.onlineViewers : gift.totalViews);
            if (!TextUtils.isEmpty(gift.chatArchiveUrl)) {
                commentsLoader.loadComments(gift.chatArchiveUrl);
            } else {
                // This runs synchronously on the calling thread and reaches only callbacks already
                // registered. Callbacks added later are told in addCallback.
                for (PlayerCallback callback : callbacks) {
                    callback.onNoStream();
                }
            }

        }
        // The call is posted rather than made directly, because sendCounts throws unless it runs
        // on the main looper and start may be called from elsewhere.
        mainHandler.post(this::sendCountsToAll);
    }

    /**
     * A null callback makes sendCounts broadcast to every registered callback.
     */
    private void sendCountsToAll() {
        sendCounts(null);
    }

    public Gift getGift() {
        return gift;
    }

    public void setForeground(boolean foreground) {
        chatClient.setForeground(foreground);
    }

    public void setNamesEnabled(boolean namesEnabled) {
        chatClient.setNamesEnabled(namesEnabled);
    }

    /**
     * Decides between the live socket and the archive. It is false before start and when the badge
     * has no chatServer.
     */
    public boolean hasSocketUrl() {
        return gift != null && gift.badge != null && !TextUtils.isEmpty(gift.badge.chatServer);
    }

    public String getAuthor() {
        return gift != null ? gift.ownerId : null;
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        commentsLoader.setPlayer(player);
    }

    private volatile long playbackPosition;
    private volatile long playbackDuration;

    /**
     * Last playback position and duration (ms) reported by the player's annotation source.
     */
    public void updatePosition(long position, long duration) {
        playbackPosition = position;
        playbackDuration = duration;
    }

    /**
     * Runs synchronously on the caller's thread, and the same list instance goes to every
     * callback.
     */
    public void loadHistory(int startPosition) {
        final List<Message2> history = commentsLoader.getMessages(startPosition);
        for (final PlayerCallback callback : callbacks) {
            callback.onHistory(history);
        }
    }

    public void setCurrentUserId(String uid) {
        this.currentUserId = uid;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Only reached through sendText's executor task, after sendText has checked for callbacks and
     * a current user id.
     */
    private void sendOutgoingText(String text, long time) {
        final OutgoingTextMessage request = new OutgoingTextMessage(text, time);
        chatClient.send(request);
    }

    /**
     * A songId of -1 selects the SystemMessage2 constructor without a song.
     */
    public void sendSystemMessage(String karaokeType, long songId, long sts) {
        final SystemMessage2 systemMessage;
        if (songId != -1) {
            systemMessage = new SystemMessage2(karaokeType, songId, sts);
        } else {
            systemMessage = new SystemMessage2(karaokeType, sts);
        }
        chatClient.send(systemMessage);
    }

    private void sendAlive(String from) {
        final CallRequest request = new CallRequest("alive", from);
        chatClient.send(request);
    }

    private void sendCurrentAnnotation() {
        final CurrentAnnotation request = new CurrentAnnotation();
        chatClient.send(request);
    }

    /**
     * When ChatClient.send returns false, the count is still echoed to callbacks on the main
     * thread. When it returns true, callbacks hear the count only when a LikeMessage comes back
     * through handleLike.
     */
    private void sendLike(int likesCount, long sts) {
        if (!chatClient.send(new LikeRequest(likesCount, sts))) {
            mainHandler.post(() -> {
                for (final PlayerCallback callback : callbacks) {
                    callback.onLike(likesCount);
                }
            });
        }
    }

    private void sendPollAnswer(long pollId, long answerId) {
        chatClient.send(new PollAnswerAnnotation(pollId, answerId));
    }

    private void sendStreamPause() {
        chatClient.send(new StreamPauseSystemMessage());
    }

    private void sendAccept(final String user) {
        chatClient.send(new CallRequest("accept", user));
    }

    private void sendReject(final String user) {
        chatClient.send(new CallRequest("reject", user));
    }

    private void sendStreamCont() {
        chatClient.send(new StreamContRequest());
    }

    /**
     * Throws when called on the main thread; the unblockUser path reaches it through the executor.
     * The receiver gets code 1 on success and 0 otherwise.
     */
    public void sendUserUnblock(final String userId, boolean viewerBlock, final ResultReceiver receiver) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }

        final UserBlockRequest request = new UserBlockRequest(userId, false);
        request.setViewerBlock(viewerBlock);
        chatClient.sendMessage(request, response -> notifyResult(receiver, response));
    }

    /**
     * A missing or non-boolean "success" counts as failure, because optBoolean defaults to false.
     * A null receiver is skipped.
     */
    private static void notifyResult(ResultReceiver receiver, JSONObject response) {
        final boolean success = response.optBoolean("success");
        if (success) {
            if (receiver != null) receiver.send(1, null);
        } else {
            if (receiver != null) receiver.send(0, null);
        }
    }

    public void sendUserBlock(final String userId, final boolean removeMessages, boolean viewerBlock, final ResultReceiver receiver) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }

        final UserBlockRequest request = new UserBlockRequest(userId, true);
        request.setRemoveComments(removeMessages);
        request.setViewerBlock(viewerBlock);
        chatClient.sendMessage(request, response -> notifyBlockResult(removeMessages, userId, receiver, response));
    }

    /**
     * On success with removeMessages set, it builds a DeleteActivityMessage for the user with a
     * null group id and feeds it through handleDeleteActivity. Callbacks then drop that user's
     * activity the same way as for a server-sent purge, before the receiver hears code 1.
     */
    private void notifyBlockResult(boolean removeMessages, String userId, ResultReceiver receiver, JSONObject response) {
        final boolean success = response.optBoolean("success");
        if (success) {
            if (removeMessages) handleDeleteActivity(new DeleteActivityMessage(100, userId, null));
            if (receiver != null) receiver.send(1, null);
        } else {
            if (receiver != null) receiver.send(0, null);
        }
    }

    /**
     * This is public and not wrapped in the executor, so the caller must supply a background
     * thread. A successful response leads to onDeleteResult.
     */
    public void deleteMessage(final TextMessage message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }

        final MessageDeleteRequest request = new MessageDeleteRequest(message.msgId);
        chatClient.sendMessage(request, response -> onDeleteResult(message, response));
    }

    /**
     * On success the deletion is dispatched locally through handleDelete.
     */
    private void onDeleteResult(TextMessage message, JSONObject response) {
        final boolean success = response.optBoolean("success");
        if (success) {
            handleDelete(new DeleteMessage(message.msgId));
        }
    }

    /**
     * Runs on the caller's thread. Only INPUT_MESSAGE is throttled: sent at 5000 ms, a call at
     * 5600 is ignored (600 ≤ 1000) and one at 6001 is sent. The first call always passes because
     * lastTypingMs starts at 0. Other types are sent every time and do not reset the timestamp.
     */
    public void sendTyping(MessageType messageType) {
        if (chatClient != null) {
            if (messageType == MessageType.INPUT_MESSAGE) {
                long time = SystemClock.elapsedRealtime();
                if (time - lastTypingMs > typingIntervalMs) {
                    chatClient.send(new TypingSystemMessage(messageType));
                    Log.d("PlayerDataFragment", "typing sent at " + time);
                    lastTypingMs = time;
                } else {
                    Log.d("PlayerDataFragment", "typing ignored");
                }
            } else {
                chatClient.send(new TypingSystemMessage(messageType));
            }
        }
    }

    /**
     * Adding the same callback twice has no effect. Before start nothing is replayed. After start,
     * a callback with neither a socket nor an archive URL gets onNoStream at once, and it gets the
     * counts in a posted step. History and write access are not replayed.
     */
    public void addCallback(PlayerCallback callback) {
        if (callbacks.add(callback)) {
            if (gift != null) {
                if (!hasSocketUrl() && TextUtils.isEmpty(commentsLoader.currentUrl)) {
                    callback.onNoStream();
                }
                mainHandler.post(() -> onCallbackAdded(callback));
            }
        }
    }

    private void onCallbackAdded(PlayerCallback callback) {
        sendCounts(callback);
    }

    public void removeCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The order matters: the flag and the cleared sets make any dispatch still running find
     * nobody. After that, both sources are stopped and the pending posts are removed.
     */
    public void destroy() {
        destroyed = true;
        callbacks.clear();
        statsListeners.clear();
        orientationListeners.clear();
        stateListeners.clear();
        if (history != null) {
            history.clear();
        }
        chatClient.destroy();
        commentsLoader.stop();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns false without sending when no callback is registered or no current user id is set. A
     * true result only means the send was queued on the executor.
     */
    public boolean sendText(final String msg, final long appSts) {
        if (callbacks.isEmpty()) {
            return false;
        }

        if (TextUtils.isEmpty(currentUserId)) {
            return false;
        }

        executor.execute(() -> sendTextNow(msg, appSts));
        return true;
    }

    private void sendTextNow(String text, long time) {
        sendOutgoingText(text, time);
    }

    /**
     * A null user or an empty id is dropped silently, and the receiver is not told. Otherwise the
     * executor task reaches sendUserBlock, whose main-thread check passes only if the executor
     * does not run on the main looper.
     */
    public void blockUser(final UserInfo user, final boolean removeMessages, final boolean viewerBlock, final ResultReceiver receiver) {
        if (user != null && !TextUtils.isEmpty(user.userId)) {
            executor.execute(() -> blockUserNow(user, removeMessages, viewerBlock, receiver));
        }
    }

    private void blockUserNow(final UserInfo user, final boolean removeMessages, boolean viewerBlock, final ResultReceiver receiver) {
        sendUserBlock(user.userId, removeMessages, viewerBlock, receiver);
    }

    public void unblockUser(final UserInfo user, boolean viewerBlock, final ResultReceiver receiver) {
        if (user != null && !TextUtils.isEmpty(user.userId)) {
            executor.execute(() -> unblockUserNow(user, viewerBlock, receiver));
        }
    }

    private void unblockUserNow(final UserInfo user, boolean viewerBlock, final ResultReceiver receiver) {
        sendUserUnblock(user.userId, viewerBlock, receiver);
    }

    /**
     * Each public action below pairs with a Now method run on the executor, so the ChatClient send
     * happens off the caller's thread.
     */
    public void like(final int count, final long appSts) {
        executor.execute(() -> likeNow(count, appSts));
    }

    private void likeNow(int count, long appSts) {
        sendLike(count, appSts);
    }

    public void pauseStream() {
        executor.execute(this::pauseStreamNow);
    }

    private void pauseStreamNow() {
        sendStreamPause();
    }

    public void continueStream() {
        executor.execute(this::continueStreamNow);
    }

    private void continueStreamNow() {
        sendStreamCont();
    }

    public void acceptCall(final String user) {
        executor.execute(() -> acceptCallNow(user));
    }

    private void acceptCallNow(String user) {
        sendAccept(user);
    }

    public void rejectCall(final String user) {
        executor.execute(() -> rejectCallNow(user));
    }

    private void rejectCallNow(String user) {
        sendReject(user);
    }

    public void alive(final String user) {
        executor.execute(() -> aliveNow(user));
    }

    private void aliveNow(String user) {
        sendAlive(user);
    }

    public void currentAnnotation() {
        executor.execute(this::currentAnnotationNow);
    }

    private void currentAnnotationNow() {
        sendCurrentAnnotation();
    }

    public void pollAnswer(final long pollId, final long answerId) {
        executor.execute(() -> pollAnswerNow(pollId, answerId));
    }

    private void pollAnswerNow(long pollId, long answerId) {
        sendPollAnswer(pollId, answerId);
    }

    /**
     * Adding to history and the callback fan-out run in one posted step, so history order matches
     * the order callbacks saw.
     */
    @Override
    public void handleText(final TextMessage message) {
        mainHandler.post(() -> dispatchText(message));
    }

    private void dispatchText(TextMessage message) {
        addToHistory(message);
        for (PlayerCallback callback : callbacks) {
            callback.onMessage(message);
        }
    }

    /**
     * Only active, non-owner events move the counters. An anonymous connect (null user) raises
     * both anonymousCount and totalCount, while a named connect raises totalCount and adds to
     * users. An anonymous connect followed by a named one gives anonymous 1, total 2 and one
     * listed user. The event is then shown as a chat message unless it belongs to the current user
     * or the author.
     */
    @Override
    public void handleConnect(final ConnectMessage message) {
        if (message.isActive()) {
            if (!message.owner) {
                final UserInfo user = message.user;
                if (user == null) {
                    if (message.isConnect()) {
                        anonymousCount.incrementAndGet();
                    } else {
                        anonymousCount.decrementAndGet();
                    }
                }
                if (message.isConnect()) {
                    totalCount.incrementAndGet();
                } else {
                    totalCount.decrementAndGet();
                }
                if (user != null) {
                    if (message.isConnect()) {
                        // The list is created lazily when a named connect arrives before any
                        // NamesMessage. The contains check, which relies on UserInfo equality,
                        // keeps repeated connects from adding duplicates.
                        if (users == null) {
                            users = new CopyOnWriteArrayList<>();
                        }
                        if (!users.contains(user)) {
                            users.add(user);
                        }
                    } else if (users != null) {
                        users.remove(user);
                    }
                }
                // For an anonymous user the user is null, so notifyUserConnection skips
                // onUserConnected and only refreshes the counts.
                mainHandler.post(() -> notifyUserConnection(user, message));
            }

            // An anonymous event has a null user, which isOwnUser rejects, so it is still posted
            // as a message.
            if (!isOwnUser(message.user, true)) {
                postMessage(message);
            }
        } else if (message.isClosed()) {
            mainHandler.post(() -> dispatchClosed());
        }
    }

    private void notifyUserConnection(UserInfo user, ConnectMessage message) {
        if (user != null) {
            for (final PlayerCallback callback : callbacks) {
                callback.onUserConnected(user, message.isConnect());
            }
        }
        sendCounts(null);
    }

    private void dispatchClosed() {
        for (PlayerCallback callback : callbacks) {
            callback.onStreamEnd();
        }
    }

    @Override
    public void handleStreamEnd(StreamEndMessage message) {
        mainHandler.post(() -> dispatchStreamEnd());
    }

    private void dispatchStreamEnd() {
        for (PlayerCallback callback : callbacks) {
            callback.onStreamEnd();
        }
    }

    private void postMessage(final Message2 message) {
        mainHandler.post(() -> dispatchMessage(message));
    }

    private void dispatchMessage(Message2 message) {
        for (final PlayerCallback callback : callbacks) {
            callback.onMessage(message);
        }
    }

    /**
     * Returns false for a null user. The author id is always compared, and the current user id
     * only when matchCurrentUser is true.
     */
    private boolean isOwnUser(UserInfo user, boolean matchCurrentUser) {
        if (user == null) return false;
        if (matchCurrentUser) {
            final String uid = currentUserId;
            if (TextUtils.equals(user.userId, uid)) {
                return true;
            }
        }
        if (TextUtils.equals(user.userId, getAuthor())) {
            return true;
        }
        return false;
    }

    @Override
    public void handleLike(LikeMessage message) {
        mainHandler.post(() -> dispatchLike(message));
    }

    private void dispatchLike(LikeMessage message) {
        for (final PlayerCallback callback : callbacks) {
            callback.onLike(message.count);
        }
    }

    @Override
    public void handleOrientation(OrientationMessage message) {
        mainHandler.post(() -> dispatchOrientation(message));
    }

    /**
     * Visible orientations go to both the callbacks and the orientation listeners. Any other
     * orientation reaches only the callbacks' onOrientationIgnored, and orientation listeners
     * never hear about it.
     */
    private void dispatchOrientation(OrientationMessage message) {
        if (isVisibleOrientation(message.orientation)) {
            for (final PlayerCallback callback : callbacks) {
                callback.onOrientation(message);
            }
            for (OrientationListener listener : orientationListeners) {
                listener.onOrientation(message);
            }
        } else {
            for (final PlayerCallback callback : callbacks) {
                callback.onOrientationIgnored(message.orientation);
            }
        }
    }

    /**
     * For example, 270 and -90 pass, because Java's remainder keeps the sign and both give 0,
     * while 45 is ignored.
     */
    private boolean isVisibleOrientation(int orientation) {
        // only multiples of 90 degrees are applied
        return orientation % 90 == 0;
    }

    @Override
    public void handleStreamPause(StreamPauseMessage message) {
        mainHandler.post(() -> dispatchStreamPause());
    }

    private void dispatchStreamPause() {
        for (final PlayerCallback callback : callbacks) {
            callback.onStreamPause();
        }
    }

    @Override
    public void handleStreamCont(StreamContMessage message) {
        mainHandler.post(() -> dispatchStreamCont());
    }

    private void dispatchStreamCont() {
        for (final PlayerCallback callback : callbacks) {
            callback.onStreamCont();
        }
    }

    @Override
    public void handleScreen(ScreenMessage message) {
        mainHandler.post(() -> dispatchScreen());
    }

    private void dispatchScreen() {
        for (final PlayerCallback callback : callbacks) {
            callback.onScreen();
        }
    }

    /**
     * This is a public entry point rather than a socket event; it only moves the call onto the
     * main thread.
     */
    public void updateUserState(final UserInfo user, final boolean isTyping) {
        mainHandler.post(() -> dispatchUserState(user, isTyping));
    }

    private void dispatchUserState(UserInfo user, boolean isTyping) {
        for (PlayerCallback callback : callbacks) {
            callback.onUserState(user, isTyping);
        }
    }

    @Override
    public void handleTyping(final TypingMessage typingMessage) {
        mainHandler.post(() -> dispatchTyping(typingMessage));
    }

    /**
     * Nothing is sent until currentUserId is set, and the user's own typing is skipped. The
     * numeric code is turned into a MessageType through fromValue.
     */
    private void dispatchTyping(TypingMessage message) {
        if (currentUserId != null && !currentUserId.equals(message.userId)) {
            for (final PlayerCallback callback : callbacks) {
                callback.onMessageType(MessageType.fromValue(message.code));
            }
        }
    }

    @Override
    public void handleDelete(DeleteMessage message) {
        mainHandler.post(() -> dispatchDelete(message));
    }

    private void dispatchDelete(DeleteMessage message) {
        for (final PlayerCallback callback : callbacks) {
            callback.onMessageDeleted(message.msgId);
        }
    }

    @Override
    public void handleDeleteActivity(DeleteActivityMessage deleteActivityMessage) {
        mainHandler.post(() -> dispatchDeleteActivity(deleteActivityMessage));
    }

    private void dispatchDeleteActivity(DeleteActivityMessage deleteActivityMessage) {
        for (final PlayerCallback callback : callbacks) {
            callback.onDeleteActivity(deleteActivityMessage.getUserId(), deleteActivityMessage.getGroupId());
        }
    }

    @Override
    public void handleDonate(final Donate donate) {
        postDonate(donate, false);
    }

    private void postDonate(final Donate donate, final boolean history) {
        mainHandler.post(() -> dispatchDonate(donate, history));
    }

    /**
     * The history flag tells callbacks whether the donate is a login replay (true) or a live one
     * (false). Either way it is added to history first.
     */
    private void dispatchDonate(Donate donate, boolean history) {
        addToHistory(donate);
        for (final PlayerCallback callback : callbacks) {
            callback.onDonate(donate, history);
        }
    }

    @Override
    public void handleDonateStatus(DonateStatus status) {
        mainHandler.post(() -> dispatchDonateStatus(status));
    }

    private void dispatchDonateStatus(DonateStatus status) {
        addToHistory(status);
        for (final PlayerCallback callback : callbacks) {
            callback.onDonateStatus(status);
        }
    }

    @Override
    public void handleStreamRefresh(StreamRefreshMessage message) {
        mainHandler.post(() -> dispatchStreamRefresh(message));
    }

    private void dispatchStreamRefresh(StreamRefreshMessage message) {
        for (StateListener listener : stateListeners) {
            listener.onStreamRefresh(message);
        }
    }

    @Override
    public void handleCall(final CallMessage message) {
        mainHandler.post(() -> dispatchCall(message));
    }

    /**
     * Only the five listed call types reach callbacks; any other callType is dropped here.
     */
    private void dispatchCall(CallMessage message) {
        switch (message.callType) {
            case Call:
            case ONLINE:
            case OFFLINE:
            case Hangup:
            case alive:
                for (final PlayerCallback callback : callbacks) {
                    callback.onCall(message);
                }
                break;
        }
    }

    @Override
    public void handleKaraokeSong(final KaraokeMessage song) {
        mainHandler.post(() -> dispatchKaraoke(song));
    }

    private void dispatchKaraoke(KaraokeMessage song) {
        for (final PlayerCallback callback : callbacks) {
            callback.onKaraoke(song);
        }
    }

    @Override
    public void handleAnnotation(Annotation annotation) {
        mainHandler.post(() -> dispatchAnnotation(annotation));
    }

    /**
     * The annotation is stored after notifying, so a StatsListener added later is replayed the
     * newest one.
     */
    private void dispatchAnnotation(Annotation annotation) {
        for (final StatsListener listener : statsListeners) {
            listener.onAnnotation(annotation);
        }
        lastAnnotation = annotation;
    }

    @Override
    public void handlePollQuestionStats(PollQuestionStatsAnnotation message) {
        mainHandler.post(() -> dispatchPollStats(message));
    }

    private void dispatchPollStats(PollQuestionStatsAnnotation message) {
        for (final StatsListener listener : statsListeners) {
            listener.onPollStats(message.questionId, message.counters);
        }
    }

    /**
     * Overwrites the total but leaves anonymousCount as it was.
     */
    @Override
    public void handleOnlines(final OnlinesMessage onlinesMessage) {
        totalCount.set(onlinesMessage.onlines);
        mainHandler.post(() -> dispatchCounts());
    }

    private void dispatchCounts() {
        sendCounts(null);
    }

    /**
     * The main-thread order is fixed by the order of these posts: write access first, then
     * clearing history, then the history texts, then the donates flagged as replays, then onLogin
     * with the last orientation. The replays therefore land in a fresh history. moderationEnabled
     * becomes true when the permissions list is non-null and non-empty.
     */
    @Override
    public void handleLogin(final LoginMessage login) {
        this.messagesBlocked = login.messagesBlocked;
        this.userBlocked = login.userBlocked;
        this.moderationEnabled = login.permissions != null && !login.permissions.isEmpty();

        totalCount.set(login.onlines);
        totalCount.get();
        postWriteAccess();
        if (history != null) {
            mainHandler.post(history::clear);
        }

        if (login.history != null) {
            for (final TextMessage textMessage : login.history) {
                handleText(textMessage);
            }
        }

        if (login.donates != null) {
            for (final Donate donate : login.donates) {
                postDonate(donate, true);
            }
        }

        // This queues a CurrentAnnotation request on the executor, so the server can resend the
        // annotation that is active now.
        currentAnnotation();

        // For each callback, only the last orientation in the login is replayed, as onOrientation
        // or onOrientationIgnored. Orientation listeners get it only when it is visible. An empty
        // list skips both steps.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final PlayerCallback callback : callbacks) {
                    callback.onLogin(login.messagesBlocked, login);
                    if (login.orientations.size() > 0) {
                        final OrientationMessage last = login.orientations.get(login.orientations.size() - 1);
                        if (isVisibleOrientation(last.orientation)) {
                            callback.onOrientation(last);
                        } else {
                            callback.onOrientationIgnored(last.orientation);
                        }
                    }
                }
                if (login.orientations.size() > 0) {
                    final OrientationMessage last = login.orientations.get(login.orientations.size() - 1);
                    if (isVisibleOrientation(last.orientation)) {
                        for (OrientationListener listener : orientationListeners) {
                            listener.onOrientation(last);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void handleMsgBlock(MessageBlockMessage message) {
        this.messagesBlocked = message.block;
        postWriteAccess();
    }

    @Override
    public void handleUserBlock(UserBlockMessage message) {
        this.userBlocked = message.blocked;
        postWriteAccess();
    }

    private void postWriteAccess() {
        mainHandler.post(this::dispatchWriteAccess);
    }

    /**
     * The flags are read when this runs, not when it was posted, so every queued run delivers the
     * latest state.
     */
    private void dispatchWriteAccess() {
        WriteAccess canWrite = userBlocked ? WriteAccess.USER_BLOCKED :
                messagesBlocked ? WriteAccess.MESSAGING_BLOCKED :
                        WriteAccess.ALLOWED;
        for (PlayerCallback playerCallback : callbacks) {
            playerCallback.setCanWrite(canWrite);
        }
    }

    /**
     * Throws when not on the main looper. Negative counters are reported as 0; for example, a
     * total of -1 shows as 0. A null callback means every callback is told.
     */
    private void sendCounts(final PlayerCallback callback) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() != Looper.myLooper()");
        }
        final int total = Math.max(0, totalCount.get());
        int anon = Math.max(0, anonymousCount.get());
        if (callback != null) {
            callback.onCounts(total, anon);
        } else {
            for (final PlayerCallback c : callbacks) {
                c.onCounts(total, anon);
            }
        }
    }

    /**
     * The author is removed from message.users first, which changes the list the callbacks later
     * get through onNames. With uniqueCount 10 and anonCount 3, the total becomes 13 and the
     * anonymous count 3.
     */
    @Override
    public void handleNames(final NamesMessage message) {
        removeSelf(message);

        users = new CopyOnWriteArrayList<>(message.users);

        totalCount.set(message.uniqueCount + message.anonCount);
        anonymousCount.set(message.anonCount);

        mainHandler.post(() -> dispatchNames(message));
    }

    private void dispatchNames(NamesMessage message) {
        for (final PlayerCallback callback : callbacks) {
            callback.onNames(message);
        }
        sendCounts(null);
    }

    private void removeSelf(NamesMessage message) {
        final Iterator<UserInfo> itr = message.users.iterator();
        while (itr.hasNext()) {
            final UserInfo next = itr.next();
            // With matchCurrentUser false only the author is matched, not the current user, and only the
            // first match is removed.
            if (isOwnUser(next, false)) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * The flag is inverted on the wire: allowed=true sends a MessageBlockRequest with false.
     */
    public void setMessagesAllowed(final boolean allowed) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                chatClient.send(new MessageBlockRequest(!allowed));
            }
        });
    }

    /**
     * With historySize 3 holding a, b and c, adding d drops a and leaves b, c and d. The callers
     * are the main-thread dispatch steps.
     */
    private void addToHistory(Message2 message) {
        if (history != null) {
            if (history.size() == historySize) {
                history.removeFirst();
            }
            history.addLast(message);
        }
    }

    /**
     * Creates the set for a type on first use; registering the same handler again has no effect.
     */
    public void registerHandler(final String type, final MessageHandler handler) {
        Set<MessageHandler> set = handlers.get(type);
        if (set == null) {
            set = new HashSet<>();
            handlers.put(type, set);
        }
        set.add(handler);
    }

    @Override
    public void handleAlive(AlikeMessage message) {

    }

    /**
     * The type's set stays in the map even after it becomes empty.
     */
    public void unregisterHandler(final String type, final MessageHandler handler) {
        final Set<MessageHandler> set = handlers.get(type);
        if (set != null) {
            set.remove(handler);
        }
    }

    /**
     * A frame that carries any "seq" other than -1 is not passed to the registered handlers. Only
     * frames without one are posted.
     */
    @Override
    public void handleJson(final JSONObject json) {
        if (json.optInt("seq", -1) != -1) {
            return;
        }
        mainHandler.post(() -> dispatchJson(json));
    }

    /**
     * Every handler registered for the frame's type gets the same JSONObject, on the main thread.
     */
    private void dispatchJson(JSONObject json) {
        if (destroyed) return;
        try {
            final String type = json.getString("type");
            final Set<MessageHandler> set = handlers.get(type);
            if (set != null) {
                for (MessageHandler handler : set) {
                    handler.handleMessage(json);
                }
            }
        } catch (JSONException e) {
            // messages without a type are ignored
        }
    }

    private void sendMessageNow(Message2 message, MessageHandler handler) {
        chatClient.sendMessage(message, handler);
    }

    /**
     * The send runs on the executor. sendMessages queues one task per message, so the send order
     * follows how the executor schedules them.
     */
    public void sendMessage(Message2 message, MessageHandler handler) {
        executor.execute(() -> sendMessageNow(message, handler));
    }

    public void sendMessages(List<Message2> messages, MessageHandler handler) {
        for (final Message2 message : messages) {
            sendMessage(message, handler);
        }
    }

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    /**
     * The replay happens synchronously on the caller's thread while createdAt + duration is still
     * at least the current epoch millis. For example, createdAt 1000 with duration 500 is replayed
     * up to time 1500 inclusive.
     */
    public void addStatsListener(StatsListener listener) {
        statsListeners.add(listener);
        if (lastAnnotation != null) {
            if (lastAnnotation.createdAt + lastAnnotation.duration >= System.currentTimeMillis()) {
                listener.onAnnotation(lastAnnotation);
            }
        }
    }

    public void removeStatsListener(StatsListener listener) {
        statsListeners.remove(listener);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public Role getRole() {
        return role;
    }

    /**
     * After a confirmed block or unblock, tells the callbacks on the main thread, so the user's
     * comments are marked (or unmarked) as blocked.
     */
    public void setUserBlocked(final UserInfo user, final boolean blocked) {
        // Callbacks get onUserHighlight with the blocked flag, on the main thread.
        mainHandler.post(() -> {
            for (PlayerCallback callback : callbacks) {
                callback.onUserHighlight(user, blocked);
            }
        });
    }

    /**
     * Whether the stream is broadcast on behalf of a group rather than the author's own channel.
     */
    public void setGroupStream(boolean groupStream) {
        this.groupStream = groupStream;
    }

    public void setDonatesEnabled(boolean enabled) {
        this.donatesEnabled = enabled;
    }

    /**
     * Donations go only to the stream's author, and only while donations are on for this chat.
     */
    public boolean isDonateAllowed(String userId) {
        // For example, with donations on and userId equal to gift.ownerId, the result is true.
        // Before start getAuthor is null, and since an empty id is rejected first, the result is
        // false.
        return donatesEnabled && !TextUtils.isEmpty(userId) && TextUtils.equals(userId, getAuthor());
    }

    /**
     * True once the chat login granted this user moderator permissions.
     */
    public boolean isModerationEnabled() {
        return moderationEnabled;
    }

}
