/*
 * Shares one PlayerDataManager per stream among any number of listeners, keyed by a StreamKey
 * built from the gift's video id, archive URL, badge token and badge host. subscribe either
 * creates and starts a loader for an unseen key, or records the caller's chat and donate flags on
 * the existing subscription and re-applies the merged flags. unsubscribe drops the listener and
 * destroys the loader once none remain. All state lives in one map inside a lazily created
 * singleton, and listeners are held weakly.
 */
package ru.ok.streamer.utils;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

import ru.ok.android.util.Objects2;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.chat.ChatClient;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.model.Gift;

public final class ChatSubscriptions {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ChatSubscriptions instance;

    /**
     * Holds one entry per distinct stream key, removed again when its last listener unsubscribes.
     */
    private final HashMap<StreamKey, Subscription> subscriptions = new HashMap<>();

    private final OkHttpClient httpClient;
    private final PMS prefs;

    /**
     * Only the first call's context is used. Later calls return the same instance and ignore their
     * argument.
     */
    public static ChatSubscriptions getInstance(Context context) {
        if (instance == null) {
            instance = new ChatSubscriptions(context);
        }
        return instance;
    }

    private ChatSubscriptions(Context context) {
        MainApplication app = MainApplication.getApplication(context);
        httpClient = app.getOkHttpClient();
        prefs = PMS.from(app);

        // Reconnect settings are static on ChatClient, so they are set once when the singleton is
        // built. A retry-on-silence delay of 0 or less turns auto-reconnect off, and the same
        // value becomes the delay in ms.
        ChatClient.autoReconnect = PmsFlags.getRetryOnSilenceDelay(prefs) > 0;
        ChatClient.reconnectDelayMs = PmsFlags.getRetryOnSilenceDelay(prefs);
    }

    /**
     * Returns the loader shared by every caller whose gift maps to an equal StreamKey. A second
     * subscribe with the same listener replaces that listener's flags rather than adding a new
     * entry.
     */
    public PlayerDataManager subscribe(Object listener, Gift gift, boolean donatesEnabled, boolean chatEnabled, PlayerDataManager.Role role) {
        StreamKey key = new StreamKey(gift);
        Subscription subscription = subscriptions.get(key);
        if (subscription != null) {
            Pair<Boolean, Boolean> flags = subscription.listeners.get(listener);
            // The put happens only when the stored flags are missing or differ. The merged flags
            // below are applied in every case.
            if (flags == null || flags.first != chatEnabled || flags.second != donatesEnabled) {
                subscription.listeners.put(listener, Pair.create(chatEnabled, donatesEnabled));
            }
            // Re-applied even when nothing changed, so the loader always reflects the current set
            // of listeners.
            applyFlags(subscription, computeFlags(subscription));
            return subscription.chatLoader;
        } else {
            // The first listener's flags set the loader's initial state, and the history count
            // comes from the "chat.history.count" preference with a default of 3.
            PlayerDataManager chatLoader = new PlayerDataManager(donatesEnabled, 20, prefs.getIntValue("chat.history.count", 3), chatEnabled,
                    String.valueOf(1088), 1234449920L, NetworkExecutor.executor, httpClient, 32, role);
            subscriptions.put(key, new Subscription(chatLoader, listener, Pair.create(chatEnabled, donatesEnabled)));
            // The loader is started only after it is stored, so a nested subscribe for the same
            // stream finds it rather than creating a second one.
            chatLoader.start(gift);
            return chatLoader;
        }
    }

    /**
     * A null loader, or one whose getGift returns null, is ignored. The key is rebuilt from the
     * loader's current gift, so it only matches if that gift still yields the key used in
     * subscribe.
     */
    public void unsubscribe(PlayerDataManager playerChatLoader, Object listener) {

        Gift gift = playerChatLoader != null ? playerChatLoader.getGift() : null;
        StreamKey key = gift != null ? new StreamKey(gift) : null;
        Subscription subscription = key != null ? subscriptions.get(key) : null;

        if (subscription != null) {
            subscription.listeners.remove(listener);
            // The entry is removed before destroy, so a later subscribe for the same stream builds
            // a fresh loader.
            if (subscription.listeners.isEmpty()) {
                subscriptions.remove(key);
                subscription.chatLoader.destroy();
            } else {
                applyFlags(subscription, computeFlags(subscription));
            }
        }
    }

    private void applyFlags(Subscription subscription, Pair<Boolean, Boolean> flags) {
        subscription.chatLoader.setDonatesEnabled(flags.second);
        subscription.chatLoader.setForeground(flags.first);
    }

    /**
     * Computes the first value (foreground) as an AND over listeners' chat flags and the second
     * (donates) as an OR over their donate flags. Example: listeners (true,false) and (false,true)
     * give (false,true). With no listeners left the result is (true,false).
     */
    private Pair<Boolean, Boolean> computeFlags(Subscription subscription) {
        Pair<Boolean, Boolean> flags = Pair.create(true, false);
        for (Map.Entry<Object, Pair<Boolean, Boolean>> listenerFlagsEntry : subscription.listeners.entrySet()) {
            Pair<Boolean, Boolean> listenerFlags = listenerFlagsEntry.getValue();
            if (!listenerFlags.first) {
                flags = Pair.create(false, flags.second);
            }
            if (listenerFlags.second) {
                flags = Pair.create(flags.first, true);
            }
        }
        return flags;
    }

    /**
     * Two gifts share a loader when videoId, chatArchiveUrl, the badge's loginString (chat token)
     * and chatServer (chat host) all match. A null badge counts as null token and null host.
     */
    private static final class StreamKey {
        /**
         * Holds 0 until hashCode first runs, so a key whose real hash is 0 recomputes it on every
         * call.
         */
        int hashCache;
        final String streamId, chatArchiveUrl, chatToken, chatServer;

        StreamKey(Gift gift) {
            this.streamId = gift.videoId;
            this.chatArchiveUrl = gift.chatArchiveUrl;
            this.chatToken = gift.badge != null ? gift.badge.loginString : null;
            this.chatServer = gift.badge != null ? gift.badge.chatServer : null;
        }

        @Override
        public int hashCode() {
            if (this.hashCache == 0) {
                // Combines the four fields in a fixed order with multiplier 31. The order differs
                // from equals, which does not matter for correctness.
                int result = 713 + Objects2.nullSafeHashCode(chatArchiveUrl);
                result = 31 * result + Objects2.nullSafeHashCode(chatServer);
                result = 31 * result + Objects2.nullSafeHashCode(chatToken);
                result = 31 * result + Objects2.nullSafeHashCode(streamId);
                this.hashCache = result;
            }
            return this.hashCache;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StreamKey streamKey = (StreamKey) o;
            // This shortcut rejects only when both sides have already cached their hashes and the
            // two differ.
            if (this.hashCache != 0 && streamKey.hashCache != 0 && this.hashCache != streamKey.hashCache) return false;
            return Objects2.nullSafeEquals(this.streamId, streamKey.streamId) &&
                    Objects2.nullSafeEquals(this.chatToken, streamKey.chatToken) &&
                    Objects2.nullSafeEquals(this.chatArchiveUrl, streamKey.chatArchiveUrl) &&
                    Objects2.nullSafeEquals(this.chatServer, streamKey.chatServer);
        }
    }

    private static final class Subscription {
        /**
         * Keys are weak, so a listener collected without unsubscribing drops out of this map. The
         * loader is destroyed only when unsubscribe finds the map empty.
         */
        final WeakHashMap<Object, Pair<Boolean, Boolean>> listeners = new WeakHashMap<>();
        final PlayerDataManager chatLoader;

        /**
         * Every subscription starts with exactly one listener.
         */
        Subscription(PlayerDataManager chatLoader, Object firstListener, Pair<Boolean, Boolean> flags) {
            this.chatLoader = chatLoader;
            this.listeners.put(firstListener, flags);
        }
    }
}
