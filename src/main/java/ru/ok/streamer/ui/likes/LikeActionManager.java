/*
 * Queues like/unlike and subscribe/unsubscribe requests by key and runs them on NetworkExecutor.
 * Each public action stores one PendingAction per key, so a newer action replaces an older one for
 * the same key, and then calls dispatchAll. dispatchAll submits one task for every entry still in
 * the map. A task removes its entry only when the request returns without ApiException and the map
 * still holds that exact action; otherwise the entry is sent again on the next dispatchAll.
 * Subscription calls update listeners right away, and a failed response sets them back on the UI
 * thread.
 */
package ru.ok.streamer.ui.likes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ok.android.client.ApiClient;

import ru.ok.a.like.request.LikeRequest;
import ru.ok.a.like.request.UnlikeRequest;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiException;
import ru.ok.request.BaseRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.streamer.executor.NetworkExecutor;

public class LikeActionManager {
    private final ListenerRegistry listeners;

    private final Map<String, PendingAction> pendingActions;
    /**
     * Set lazily by getInstance. The constructor is public, so other instances have their own map
     * and listeners.
     */
    private static LikeActionManager instance;

    public static LikeActionManager getInstance(){
        if (instance != null){
            return instance;
        }
        // Checks again under the lock, so two threads that both saw null create only one instance.
        // The lock object is ApiClient.class.
        synchronized (ApiClient.class){
            if (instance == null){
                instance = new LikeActionManager();
            }
        }
        return instance;
    }

    public LikeActionManager(){
        this.listeners =  new ListenerRegistry();

        this.pendingActions = new ConcurrentHashMap<>();
    }

    public void like(final String key){
        enqueue(new PendingAction(key, ActionType.Like));
        dispatchAll();
    }

    public void unlike(final String key){
        enqueue(new PendingAction(key, ActionType.UnLike));
        dispatchAll();
    }

    public void subscribeUser(final String key){
        // Listeners are notified on the singleton, not on this instance, before the request is
        // queued. This is the optimistic update that the subscribe tasks revert on failure.
        getInstance().notifyStatus(key, true);
        enqueue(new PendingAction(key, ActionType.SubscribeUser));
        dispatchAll();
    }

    public void unsubscribeUser(final String key){
        getInstance().notifyStatus(key, false);
        enqueue(new PendingAction(key, ActionType.UnSubscribeUser));
        dispatchAll();
    }

    public void subscribeGroup(final String key){
        getInstance().notifyStatus(key, true);
        enqueue(new PendingAction(key, ActionType.SubscribeGroup));
        dispatchAll();
    }

    public void unsubscribeGroup(final String key){
        getInstance().notifyStatus(key, false);
        enqueue(new PendingAction(key, ActionType.UnSubscribeGroup));
        dispatchAll();
    }

    /**
     * Submits every pending entry, including ones whose task has not yet finished, so the same
     * action can be submitted more than once.
     */
    public synchronized void dispatchAll() {
        for (Map.Entry<String, PendingAction> entry : pendingActions.entrySet()) {
            dispatch(entry.getValue());
        }
    }

    public void dispatch(PendingAction pa) {
        switch (pa.type) {
            case Like:
                NetworkExecutor.execute(bind(new LikeTask(pa.key), pa));
                break;
            case UnLike:
                NetworkExecutor.execute(bind(new UnLikeTask(pa.key), pa));
                break;
            case SubscribeUser:
                NetworkExecutor.execute(bind(new SubscribeUserTask(pa.key), pa));
                break;
            case UnSubscribeUser:
                NetworkExecutor.execute(bind(new UnSubscribeUserTask(pa.key), pa));
                break;
            case SubscribeGroup:
                NetworkExecutor.execute(bind(new SubscribeGroupTask(pa.key), pa));
                break;
            case UnSubscribeGroup:
                NetworkExecutor.execute(bind(new UnSubscribeGroupTask(pa.key), pa));
                break;
        }
    }

    /**
     * Links the task to the exact PendingAction so that run() removes only that entry.
     */
    private ActionTask bind(ActionTask task, PendingAction pa) {
        task.action = pa;
        return task;
    }

    private void enqueue(PendingAction pendingAction){
        // Null keys are ignored; ConcurrentHashMap rejects null keys in any case. A put with an
        // existing key replaces the waiting action, for example an unlike replacing a like.
        if (pendingAction == null || pendingAction.key == null) return;
        pendingActions.put(pendingAction.key, pendingAction);
    }

    private static class PendingAction {
        final String key;
        final ActionType type;

        public PendingAction(String key, ActionType type) {
            this.key = key;
            this.type = type;
        }
    }

    private enum ActionType {
        Like,
        UnLike,
        SubscribeUser,
        UnSubscribeUser,
        SubscribeGroup,
        UnSubscribeGroup
    }

    public void addListener(SubscriptionListener listener) {
        listeners.register(listener);
    }

    public void removeListener(SubscriptionListener listener) {
        listeners.unregister(listener);
    }

    public void notifyStatus(String key, boolean status) {
        listeners.notifyChanged(key, status);
    }

    /**
     * Holds listeners weakly, so registering does not keep them alive. The list is synchronized,
     * but iteration still needs the explicit lock on it.
     */
    private class ListenerRegistry {
        private final List<WeakReference<SubscriptionListener>> listenerRefs;

        ListenerRegistry() {
            listenerRefs = Collections.synchronizedList(new ArrayList<WeakReference<SubscriptionListener>>());
        }

        /**
         * Only listeners whose getKey() equals the key are updated. References that have been
         * collected are pruned during the same pass.
         */
        public void notifyChanged(String key, boolean subscribed) {
            synchronized (listenerRefs) {
                Iterator<WeakReference<SubscriptionListener>> iterator = listenerRefs.iterator();
                while (iterator.hasNext()) {
                    SubscriptionListener listener = iterator.next().get();
                    if (listener != null) {
                        String currentKey = listener.getKey();
                        if (currentKey != null && currentKey.equals(key)) {
                            listener.setSubscribed(subscribed);
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }

        public void register(SubscriptionListener listener) {
            // Duplicates are not checked, so a listener registered twice is notified twice.
            listenerRefs.add(new WeakReference<>(listener));
        }

        /**
         * Removes only the first match by equals. Collected references are skipped here and left
         * for notifyChanged to prune.
         */
        public void unregister(SubscriptionListener listener) {
            synchronized (listenerRefs) {
                Iterator<WeakReference<SubscriptionListener>> iterator = listenerRefs.iterator();
                while (iterator.hasNext()) {
                    SubscriptionListener currentListener = iterator.next().get();
                    if (currentListener != null) {
                        if (currentListener.equals(listener)) {
                            iterator.remove();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * getKey is compared with the action key to decide which listeners a status change applies to.
     */
    public interface SubscriptionListener {
        String getKey();

        void setSubscribed(boolean status);
    }

    abstract class ActionTask implements Runnable {
        final String key;
        PendingAction action;

        ActionTask(final String key) {
            this.key = key;
        }

        protected abstract BaseRequest createRequest(String key);

        protected abstract void handleResponse(String key, JsonBody response);

        /**
         * Runs on a NetworkExecutor thread and blocks on executeRequest. handleResponse runs
         * before the entry is removed.
         */
        @Override
        public void run() {
            BaseRequest request = createRequest(key);
            try {
                JsonBody response = ApiClient.getInstance().executeRequest(request);
                handleResponse(key, response);
                // The two-argument remove leaves a newer action queued under the same key while
                // this task was running.
                pendingActions.remove(key, action);
            } catch (ApiException e) {
                // On ApiException the entry stays in the map, so it is sent again on the next
                // dispatchAll.
                DebugLog.error(e);
            }
        }
    }

    private final class LikeTask extends ActionTask{

        LikeTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            return new LikeRequest(key);
        }

        /**
         * Like responses are ignored; any response without ApiException counts as done.
         */
        @Override
        protected void handleResponse(String key, JsonBody response) {
        }
    }

    private final class UnLikeTask extends ActionTask{

        UnLikeTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            return new UnlikeRequest(key);
        }

        @Override
        protected void handleResponse(String key, JsonBody response) {
        }
    }

    private class SubscribeUserTask extends ActionTask {

        SubscribeUserTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            // The key is the first argument; SubscribeGroupTask passes it as the second one
            // instead.
            return new SubscribeByAlbumOwnerRequest(key, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        @Override
        protected void handleResponse(final String key, JsonBody response) {
            // The success of this request decides the outcome. If it is not confirmed, listeners
            // are set back to unsubscribed.
            boolean result = false;
            try{
                result = SuccessUtils.isSuccess(response);
                DebugLog.debugFormat("Response: %s", result);
            } catch (Exception e){
                DebugLog.error(e);
            }
            // result also stays false when isSuccess throws. Listeners are notified on the UI
            // thread.
            if (!result){
                ThreadUtil.runOnUiThread(() -> notifyStatus(key, false));
            }
        }
    }

    private class UnSubscribeUserTask extends ActionTask {
        UnSubscribeUserTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            return new UnsubscribeByAlbumOwnerRequest(key, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        @Override
        protected void handleResponse(final String key, JsonBody response) {

            boolean result = false;
            try{
                result = SuccessUtils.isSuccess(response);
                DebugLog.debugFormat("Response: %s", result);
            } catch (Exception e){
                DebugLog.error(e);
            }
            if (!result){
                // A failed unsubscribe sets listeners back to subscribed, undoing the optimistic
                // false.
                ThreadUtil.runOnUiThread(() -> markSubscribed(key));
            }
        }

        private void markSubscribed(String key){
            notifyStatus(key, true);
        }

    }

    /**
     * Reuses SubscribeUserTask's response handling; only the argument position of the key changes.
     */
    private final class SubscribeGroupTask extends SubscribeUserTask{

        SubscribeGroupTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            return new SubscribeByAlbumOwnerRequest(null, key, ChannelsByOwnerRequest.ChannelType.LIVE);
        }
    }

    /**
     * Reuses UnSubscribeUserTask's revert on failure with the group argument position.
     */
    private final class UnSubscribeGroupTask extends UnSubscribeUserTask{

        UnSubscribeGroupTask(String key) {
            super(key);
        }

        @Override
        protected BaseRequest createRequest(String key) {
            return new UnsubscribeByAlbumOwnerRequest(null, key, ChannelsByOwnerRequest.ChannelType.LIVE);
        }
    }

}
