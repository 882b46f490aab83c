/*
 * Sends like, unlike, subscribe and unsubscribe requests on background threads and tells
 * registered listeners about subscription changes. Each public action is stored in pendingActions
 * under its target id. flushPending then turns each stored action into a task on a background
 * thread. A task removes its action only after a send that throws no ApiException, so a failed
 * action is sent again on the next flush. Subscription calls notify listeners at once with the
 * expected state, and the task notifies the opposite state on the main thread when a received
 * response is not a success.
 */
package ru.ok.streamer.ui.likes;

import ru.ok.net.error.ApiException;
import ru.ok.a.like.request.LikeRequest;
import ru.ok.a.like.request.UnlikeRequest;
import ru.ok.request.BaseRequest;
import ru.ok.json.JsonBody;
import ru.ok.response.SuccessUtils;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.android.util2.ThreadUtil;
import ok.android.client.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LikeManager {
	/**
	 * Keyed by target id, so a newer action for the same id replaces the older one; the concurrent
	 * map lets tasks remove entries from background threads while flushPending iterates.
	 */
	private final Map<String, Action> pendingActions = new ConcurrentHashMap<>();

	private static class Action {
		final ActionType type;
		final String targetId;

		public Action(final String targetId, final ActionType type) {
			this.targetId = targetId;
			this.type = type;
		}
	}

	private enum ActionType {
		Like, UnLike, SubscribeUser, UnSubscribeUser, SubscribeGroup, UnSubscribeGroup
	}

	/**
	 * Creates the shared instance lazily, locking on ApiClient.class during creation.
	 */
	public static LikeManager getInstance() {
		if (instance == null) {
			synchronized (ApiClient.class) {
				if (instance == null) {
					instance = new LikeManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Like and unlike notify no listeners, and their tasks ignore the response.
	 */
	public void like(final String videoId) {
		enqueue(new Action( videoId, ActionType.Like));
		flushPending();
	}

	/**
	 * Listeners receive the new state before the request is sent; SubscribeUserTask reverts it if
	 * the response is not a success.
	 */
	public void subscribeGroup(final String id) {
		getInstance().notifyListeners(id, true);
		enqueue(new Action(id, ActionType.SubscribeGroup));
		flushPending();
	}

	public void subscribeUser(final String id) {
		getInstance().notifyListeners(id, true);
		enqueue(new Action(id, ActionType.SubscribeUser));
		flushPending();
	}

	public void unlike(final String videoId) {
		enqueue(new Action( videoId, ActionType.UnLike));
		flushPending();
	}

	public void unsubscribeGroup(final String id) {
		getInstance().notifyListeners(id, false);
		enqueue(new Action(id, ActionType.UnSubscribeGroup));
		flushPending();
	}

	public void unsubscribeUser(final String id) {
		getInstance().notifyListeners(id, false);
		enqueue(new Action(id, ActionType.UnSubscribeUser));
		flushPending();
	}
	private final class LikeTask extends ActionTask {

		LikeTask(final String id) {
			super(id);
		}

		@Override
		protected BaseRequest createRequest(final String videoId) {
			return new LikeRequest(videoId);
		}

		@Override
		protected void handleResponse(final String id, final JsonBody response) {
		}
	}

	private final class UnLikeTask extends ActionTask {

		UnLikeTask(final String id) {
			super(id);
		}

		@Override
		protected BaseRequest createRequest(final String id) {
			return new UnlikeRequest(id);
		}

		@Override
		protected void handleResponse(final String id, final JsonBody response) {
		}
	}

	private class SubscribeUserTask extends ActionTask {

		SubscribeUserTask(String userId) {
			super(userId);
		}

		@Override
		protected BaseRequest createRequest(String id) {
			return new SubscribeByAlbumOwnerRequest(id, null, ChannelsByOwnerRequest.ChannelType.LIVE);
		}

		/**
		 * A response that isSuccess rejects, or that makes it throw, counts as failure and
		 * restores the unsubscribed state on the main thread.
		 */
		@Override
		protected void handleResponse(String id, JsonBody response) {
			boolean result = false;
			try {
				result = SuccessUtils.isSuccess(response);
			} catch (Exception e) {
			}
			if (!result) {
				ThreadUtil.runOnMainThread(() -> notifyListeners(id, false));
			}
		}
	}

	/**
	 * Inherits the failure handling of SubscribeUserTask and passes the id as the second request
	 * argument instead of the first.
	 */
	private final class SubscribeGroupTask extends SubscribeUserTask {

		SubscribeGroupTask(final String id) {
			super(id);
		}

		@Override
		protected BaseRequest createRequest(final String id) {
			return new SubscribeByAlbumOwnerRequest(null, id, ChannelsByOwnerRequest.ChannelType.LIVE);
		}

	}

	private class UnSubscribeUserTask extends ActionTask {

		UnSubscribeUserTask(String userId) {
			super(userId);
		}

		@Override
		protected BaseRequest createRequest(String id) {
			return new UnsubscribeByAlbumOwnerRequest(id, null, ChannelsByOwnerRequest.ChannelType.LIVE);
		}

		/**
		 * Mirrors SubscribeUserTask, but on failure listeners are told the subscription is back.
		 */
		@Override
		protected void handleResponse(String id, JsonBody response) {
			boolean result = false;
			try {
				result = SuccessUtils.isSuccess(response);
			} catch (Exception e) {
			}
			if (!result) {
				ThreadUtil.runOnMainThread(() -> notifyListeners(id, true));
			}
		}
	}

	private final class UnSubscribeGroupTask extends UnSubscribeUserTask {
		UnSubscribeGroupTask(final String id) {
			super(id);
		}

		@Override
		protected BaseRequest createRequest(final String id) {
			return new UnsubscribeByAlbumOwnerRequest(null, id, ChannelsByOwnerRequest.ChannelType.LIVE);
		}
	}

	abstract class ActionTask implements Runnable {

		final String targetId;
		final Action action;

		/**
		 * Captures the action stored for this id when the task is built, which dispatch does right
		 * after enqueue.
		 */
		ActionTask(final String targetId) {
			this.targetId =targetId;
			this.action = pendingActions.get(targetId);
		}

		/**
		 * remove(key, value) deletes the entry only while it still holds the captured action, so
		 * an action queued meanwhile for the same id, such as unlike after like, stays pending. On
		 * ApiException nothing is removed and the action waits for the next flushPending.
		 */
		@Override
		public void run() {
			final BaseRequest request = createRequest(targetId);
			try {
				final JsonBody result = ApiClient.getInstance().send(request);
				handleResponse(targetId, result);
				pendingActions.remove(targetId, action);
			} catch (ApiException e) {
			}
		}

		protected abstract BaseRequest createRequest(final String id);

		protected abstract void handleResponse(final String id, final JsonBody response);
	}

	/**
	 * Listeners are held through weak references, so registration does not keep them alive.
	 * Collected entries are dropped during notification, and iteration is synchronized on the
	 * list, as a synchronized list requires for iterators.
	 */
	private class ListenerList {
		private final List<WeakReference<LikeListener>> listeners =  Collections.synchronizedList(new ArrayList<>());

		public void notifyListeners(final String id, final boolean likeChanged) {
			synchronized (listeners) {
				final Iterator<WeakReference<LikeListener>> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					final WeakReference<LikeListener> ref = iterator.next();
					final LikeListener listener = ref.get();
					if (listener != null) {
						final String targetId = listener.getTargetId();
						// A listener whose target id is null is never notified.
						if (targetId != null && targetId.equals(id)) {
							listener.onLikeChanged(likeChanged);
						}
					} else {
						iterator.remove();
					}
				}
			}
		}

		/**
		 * Removes only the first matching entry, so a listener added twice leaves one copy
		 * registered.
		 */
		public void removeListener(final LikeListener listener) {
			synchronized (listeners) {
				final Iterator<WeakReference<LikeListener>> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					final LikeListener target = iterator.next().get();
					if (target != null && target.equals(listener)) {
						iterator.remove();
						break;
					}
				}
			}
		}

		public void addListener(final LikeListener likeListener) {
			listeners.add(new WeakReference<>(likeListener));
		}

	}

	private final ListenerList listeners = new ListenerList();

	public interface LikeListener {
		String getTargetId();

		void onLikeChanged(boolean likeChanged);
	}


	/**
	 * Each action type maps to its own task, which ThreadUtil.runInBackground runs.
	 */
	public void dispatch(Action action) {
		switch (action.type) {
			case Like:
				ThreadUtil.runInBackground(new LikeTask(action.targetId));
				break;
			case UnLike:
				ThreadUtil.runInBackground(new UnLikeTask(action.targetId));
				break;
			case SubscribeUser:
				ThreadUtil.runInBackground(new SubscribeUserTask(action.targetId));
				break;
			case UnSubscribeUser:
				ThreadUtil.runInBackground(new UnSubscribeUserTask(action.targetId));
				break;
			case SubscribeGroup:
				ThreadUtil.runInBackground(new SubscribeGroupTask(action.targetId));
				break;
			case UnSubscribeGroup:
				ThreadUtil.runInBackground(new UnSubscribeGroupTask(action.targetId));
				break;
		}
	}

	private static LikeManager instance;

	public void removeListener(final LikeListener listener) {
		listeners.removeListener(listener);
	}

	public void addListener(final LikeListener likeListener) {
		listeners.addListener(likeListener);
	}

	public void notifyListeners(String targetId, boolean subscribed) {
		listeners.notifyListeners(targetId, subscribed);
	}

	/**
	 * An action with a null id is dropped and never sent.
	 */
	private void enqueue(Action action) {
		if (action != null) {
			String id = action.targetId;
			if(id != null) {
				pendingActions.put(id, action);
			}
		}
	}

	// Sends every action that has not completed yet; finished ones remove themselves.
	public synchronized void flushPending() {
		for (Map.Entry<String, Action> entry: pendingActions.entrySet())
		{
			dispatch(entry.getValue());
		}
	}
}
