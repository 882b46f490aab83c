/*
 * Shows a dialog listing stream calls and lets the user create, accept, cancel or hang up calls.
 * Each load from CallListLoader rebuilds the adapter rows, updates the empty view and the bottom
 * button, and starts a one-second tick that re-renders rows so their elapsed times advance. Call
 * events on the chat event bus mark the list stale and trigger a reload. The needsRefresh and
 * refreshing flags coalesce these reloads so at most one load runs at a time. dismiss()
 * unregisters the bus callbacks, stops the tick and makes any later load result a no-op.
 */
package ru.ok.streamer.rtc.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.res.Colors;
import app.res.Drawables;
import app.res.Layouts;
import app.res.Strings;
import app.res.Styles;
import app.res.ViewIds;

import org.json.JSONObject;

import app.chat2.JsonCallback;
import app.chat2.ChatController;
import app.chat.message.CallInfo2;
import app.chat.message.TrackInfo;
import ru.ok.streamer.rtc.CallListLoader;
import app.rtc.CallManager;

import app.paging.LoadCallback;
import app.paging.LoadDirection;
import app.paging.PageResult;
import app.paging.recycler.PagingAdapter;

import ru.ok.android.util2.ThreadUtil;

import util.base.log.Logger;

import ru.ok.streamer.ui.widget.ColorDividerDecoration;

public class CallListDialog {
	public static final Logger LOG = new Logger("okrtc.Dialog");
	private final View rootView;
	private final ChatController eventBus;
	private final Context context;
	private final View flashView;
	private final AlertDialog dialog;
	private final View progressView;
	private final RecyclerView recyclerView;
	private final CallController controller;
	private final MyFrame listRoot;
	private final TrackInfo currentUser;
	private final boolean cameraMode;
	private final View emptyView;
	private final CallManager callManager;
	private final CallListLoader callListLoader;
	/**
	 * Once true, load results are dropped and dismiss() returns at once.
	 */
	private boolean dismissed = false;
	/**
	 * Set when the list is stale. An event arriving during a load only sets this flag, and the
	 * load's completion calls refresh() again to run one follow-up load.
	 */
	private boolean needsRefresh;
	private boolean refreshing;
	/**
	 * Set when the user starts a call from this dialog. A later load showing that call accepted
	 * then closes the dialog.
	 */
	private boolean createPending;
	/**
	 * The event payload is ignored; any of the three registered bus keys just marks the list stale
	 * and tries to reload.
	 */
	JsonCallback callEventListener = new JsonCallback() {
		@Override
		public void onResult(JSONObject json) {
			needsRefresh = true;
			refresh();
		}
	};
	PagingAdapter adapter = new PagingAdapter();
	/**
	 * Message 0 is a self-rescheduling one-second tick on the main looper. Each tick calls
	 * refreshItems so rows re-bind and their elapsed-time text advances. Every load restarts the
	 * tick, and dismiss() removes it.
	 */
	Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				adapter.refreshItems();
				refreshHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				super.handleMessage(msg);
			}
		}
	};

	public CallListDialog(Context context, CallManager callManager, ChatController eventBus, CallController controller, boolean cameraMode, TrackInfo currentUser, CallListLoader callListLoader) {
		this.eventBus = eventBus;
		this.context = context;
		this.controller = controller;
		this.callManager = callManager;
		rootView = View.inflate(context, Layouts.quick_rtc_callers, null);
		this.currentUser = currentUser;
		this.callListLoader = callListLoader;
		if (cameraMode) {
			((TextView) rootView.findViewById(ViewIds.subtitle_title_view)).setText(Strings.rtc_call__subtitle_camera);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Styles.Theme_Dialog_Background);
		builder.b(rootView);
		dialog = builder.a();
		// Routes system dismissal, such as back or an outside tap, through dismiss() so the bus
		// callbacks and tick are cleaned up. The dismissed guard makes the re-entrant call
		// triggered by dialog.dismiss() harmless.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dismiss();
			}
		});
		dialog.show();

		LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

		listRoot = (MyFrame) rootView.findViewById(ViewIds.list_root);
		flashView = rootView.findViewById(ViewIds.red_shit);
		// The flash overlay starts invisible, and flash() fades it in and out.
		flashView.setAlpha(0f);
		progressView = rootView.findViewById(ViewIds.pb);
		emptyView = rootView.findViewById(ViewIds.empty);
		recyclerView = (RecyclerView) rootView.findViewById(ViewIds.recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new ColorDividerDecoration(context, context.getResources().getColor(Colors.color_feed_dividers_2)));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		listRoot.onConfigurationChanged(context.getResources().getConfiguration());
		// Rows read this dialog and the controller back from the adapter under these keys when
		// they bind.
		adapter.putData(CallerItem.dialogKey, this);
		adapter.putData(CallerItem.actionKey, controller);
		adapter.registerFactory(CallerItem.holderFactory);
		// Starts hidden; each load result fades it in when the list is empty and out otherwise.
		emptyView.setAlpha(0);

		needsRefresh = true;
		refresh();

		// Must be assigned before setupCreateButton, because updateCreateButton reads it to hide
		// the button in camera mode.
		this.cameraMode = cameraMode;
		setupCreateButton();

		eventBus.addKeyCallback("STREAM_CALL_INCOMING_COUNT", callEventListener);
		eventBus.addKeyCallback("STREAM_CALL_ENDED", callEventListener);
		eventBus.addKeyCallback("STREAM_CALL_ACCEPTED", callEventListener);
		LOG.debug("init");
	}

	private void setupCreateButton() {
		rootView.findViewById(ViewIds.btn_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null call state means no call is active. Tapping then creates a call and
				// inserts a local outgoing row before the server list shows it. Otherwise the
				// button cancels or hangs up and closes the dialog.
				if (callManager.getCallState() == null) {
					createPending = true;
					CallInfo2 newCall = controller.createCall();
					CallerItem newItem = new CallerItem(context, newCall, true, false);
					// With 5 rows the new row lands at index 2, the third place. With 1 row it is
					// appended at index 1.
					if (adapter.getItemCount() >= 2) {
						adapter.insertAllAt(Collections.singletonList(newItem), 2);
					} else {
						adapter.insertAllAt(Collections.singletonList(newItem), adapter.getItemCount());
					}
					emptyView.animate().alpha(0);
					updateCreateButton();
				} else {
					//cancel the call
					controller.hangUp();
					dismiss();
				}
			}
		});
		updateCreateButton();
	}

	private void updateCreateButton() {
		TextView btnView = (TextView) rootView.findViewById(ViewIds.btn_bottom);
		// In camera mode the whole button container is hidden, and no state styling is applied.
		if (cameraMode) {
			((View) btnView.getParent()).setVisibility(View.GONE);
		} else {
			// States other than null, CALLING and ACCEPTED leave the button's last styling
			// unchanged.
			CallInfo2.CallState cs = callManager.getCallState();
			if (cs == null) {
				btnView.setBackgroundResource(Drawables.collorfull_button);
				btnView.setText(Strings.rtc_call_btn_state_call);
				btnView.setTextColor(0xFFFFFFFF);
			} else if (cs == CallInfo2.CallState.CALLING) {
				btnView.setTextColor(0xFF666666);
				btnView.setBackgroundResource(Drawables.collorfull_button_gray);
				btnView.setText(Strings.rtc_call_btn_state_cancel);
			} else if (cs == CallInfo2.CallState.ACCEPTED) {
				btnView.setTextColor(0xFFFFFFFF);
				btnView.setBackgroundResource(Drawables.collorfull_red);
				btnView.setText(Strings.rtc_call_btn_state_hangup);
			}
		}
	}

	private void refresh() {
		// Skips the call when nothing is stale or a load is already running; the running load's
		// completion re-checks.
		if (needsRefresh && !refreshing) {
			needsRefresh = false;
			refreshing = true;
			LOG.debug("refresh");
			final LoadCallback<PageResult<CallInfo2>> callback = new LoadCallback<PageResult<CallInfo2>>() {
				@Override
				public void onLoaded(PageResult<CallInfo2> callInfo2PageResult) {

					// Results arriving after dismissal are dropped, since the dialog and tick have
					// been torn down.
					if (dismissed) {
						return;
					}
					ThreadUtil.assertMainThread();
					progressView.setVisibility(View.GONE);
					if (callInfo2PageResult.items.isEmpty()) {
						emptyView.animate().alpha(1);
					} else {
						emptyView.animate().alpha(0);
					}
					ArrayList<CallerItem> result = new ArrayList<>();
					for (CallInfo2 call : callInfo2PageResult.items) {
						// A row is outgoing when the caller's userId equals the current user's.
						// cameraMode is passed as the row's incoming flag, so in camera mode every
						// row offers accept and hang-up.
						result.add(new CallerItem(context, call, call.user.userId.equals(currentUser.userId), cameraMode));
					}
					adapter.setItems(result);
					// Cleared before calling refresh() so a stale mark set during this load starts
					// the follow-up load immediately.
					refreshing = false;
					refresh();
					// Removing before sending keeps exactly one tick pending.
					refreshHandler.removeMessages(0);
					refreshHandler.sendEmptyMessageDelayed(0, 1000);
					updateCreateButton();
					// Stops at the first outgoing row already accepted. The dialog closes only if
					// this dialog created the call.
					for (CallerItem callerItem : result) {
						if (callerItem.isOutgoing && callerItem.call.state == CallInfo2.CallState.ACCEPTED) {
							if (createPending) {
								dismiss();
							}
							break;
						}
					}
				}

				@Override
				public void onError(Exception e) {
					// No retry happens here; the list reloads on the next call event.
					refreshing = false;
				}
			};
			// The callback above handles the result and clears refreshing on success or error.
			callListLoader.loadCalls(null, LoadDirection.FORWARD, callback, 30);
		}
	}

	/**
	 * Idempotent; the dismiss listener and row buttons may all call it.
	 */
	public void dismiss() {
		if (dismissed) {
			return;
		}
		eventBus.removeKeyCallback("STREAM_CALL_INCOMING_COUNT", callEventListener);
		eventBus.removeKeyCallback("STREAM_CALL_ENDED", callEventListener);
		eventBus.removeKeyCallback("STREAM_CALL_ACCEPTED", callEventListener);
		dismissed = true;
		dialog.dismiss();
		refreshHandler.removeMessages(0);
	}

	public void flash() {
		// Fades the overlay in over 64 ms, holds it for 2000 ms, then fades it out. The listener
		// is cleared on fade-out because the view's animator keeps its listener, which would
		// otherwise schedule another fade-out.
		flashView.animate().alpha(1f).setDuration(64).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				refreshHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						flashView.animate().alpha(0f).setDuration(64).setListener(null);
					}
				}, 2000);
			}
		});
	}


	/**
	 * respondToCall's result decides whether accepting a call closes the dialog. hangUp and
	 * createCall back the bottom button.
	 */
	public interface CallController {

		boolean respondToCall(CallInfo2 call, boolean accept);

		void hangUp();

		CallInfo2 createCall();
	}
}
