/*
 * Dialog that lists stream calls, plus a button to start, cancel or join the user's own call.
 * refresh loads the list through CallListLoader, using loading and pendingRefresh so a request
 * made mid-load becomes one follow-up load. Call events from the event bus mark the list stale,
 * and a main-looper handler rebinds rows every second to update elapsed times. dismiss unregisters
 * the handlers, stops the tick and sets dismissed so late results are ignored; it runs once
 * whether the dialog or code triggers it.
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

import app.log.GlobalLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import resources.rtc.R;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.chat.MessageHandler;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.rtc.CallController;
import ru.ok.streamer.rtc.CallListLoader;
import ru.ok.streamer.ui.widget.DividerDecoration;

public class CallDialog {

	public static final GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("okrtc.Dialog");

    private final PlayerDataManager eventBus;
    private final Context context;
	private final CallActions callbacks;
	private final CallController callManager;
	private final View dialogView;
	private final UserInfo user;
	private final CallListLoader callLoader;
	private final AlertDialog alertDialog;
	private final MyFrame headerFrame;
	private final View flashView;
	private final View loadingView;
	private final View emptyView;
	private final RecyclerView listView;
	private final boolean readOnly;
	/**
	 * True while a load is outstanding; refresh refuses to start another until it clears.
	 */
	private boolean loading;
	/**
	 * Set when the list is stale and cleared when a load starts. A request arriving during a load
	 * therefore leaves it true for the follow-up.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the user creates a call from this dialog. Only then does an ACCEPTED own call close
	 * the dialog.
	 */
	private boolean startedCall;

	private boolean dismissed = false;

	public CallDialog(
		Context context,
		CallController callManager,
		PlayerDataManager eventBus,
		CallActions callbacks,
		boolean readOnly,
		UserInfo user,
		CallListLoader callLoader
	) {
		this.eventBus = eventBus;
		this.context = context;
		this.callbacks = callbacks;
		this.callManager = callManager;
		dialogView = View.inflate(context, R.layout.call_dialog, null);
		this.user = user;
		this.callLoader = callLoader;
		if (readOnly) {
			((TextView) dialogView.findViewById(R.id.read_only_text)).setText(R.string.header_read_only);
		}

		alertDialog = new AlertDialog.Builder(context, R.style.call_dialog_style)
			.setView(dialogView)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CallDialog.this.dismiss();
				}
			})
			.create();
		alertDialog.show();
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		headerFrame = dialogView.findViewById(R.id.header_frame);
		flashView = dialogView.findViewById(R.id.flash);
		// The flash overlay and the empty view start transparent; the empty view fades in only
		// after a load returns no items.
		flashView.setAlpha(0);
		loadingView = dialogView.findViewById(R.id.loading);
		emptyView = dialogView.findViewById(R.id.empty);
		listView = dialogView.findViewById(R.id.list);
		listView.setHasFixedSize(true);
		listView.addItemDecoration(new DividerDecoration(context, context.getResources().getColor(R.color.divider_color)));
		listView.setAdapter(listAdapter);
		listView.setLayoutManager(layoutManager);
		// Applies the header height for the current orientation once, because MyFrame sets its
		// height only inside onConfigurationChanged.
		headerFrame.onConfigurationChanged(context.getResources().getConfiguration());
		// Rows read the dialog and the action callbacks back from these adapter extras in bind.
		listAdapter.putExtra(CallListAdapter.dialogKey, this);
		listAdapter.putExtra(CallListAdapter.actionKey, callbacks);
		listAdapter.registerFactory(CallListAdapter.viewHolderFactory);
		emptyView.setAlpha(0);

		// Without pendingRefresh set, refresh would return without loading.
		pendingRefresh = true;
		refresh();
		this.readOnly = readOnly;
		setupCreateButton();

        eventBus.registerHandler("STREAM_CALL_INCOMING_COUNT", callEventListener);
        eventBus.registerHandler("STREAM_CALL_ENDED", callEventListener);
        eventBus.registerHandler("STREAM_CALL_ACCEPTED", callEventListener);
		LOG.debug("init");
	}

	/**
	 * Starts a load only when the list is stale and no load is running. onSuccess ends the load,
	 * reruns refresh to serve a request made meanwhile, and restarts the redraw tick.
	 */
	private void refresh() {
		if (!pendingRefresh || loading) {
			return;
		}
		pendingRefresh = false;
		loading = true;
		LOG.debug("refresh");

		LoadCallback<PageResult<WebRtcCall>> callback =
			new LoadCallback<PageResult<WebRtcCall>>() {
				@Override
				public void onSuccess(PageResult<WebRtcCall> result) {
					// Results arriving after dismiss are dropped, so views of a closed dialog are
					// never touched.
					if (dismissed) {
						return;
					}
					ThreadUtil.checkMainThread();
					loadingView.setVisibility(View.GONE);
					if (result.items.isEmpty()) {
						emptyView.animate().alpha(1f);
					} else {
						emptyView.animate().alpha(0f);
					}
					List<CallListAdapter> items = new ArrayList<>();
					for (WebRtcCall call : result.items) {
						items.add(new CallListAdapter(context, call, call.user.userId.equals(user.userId), readOnly));
					}
					listAdapter.replaceItems(items);
					// loading must be cleared before refresh; otherwise refresh would return at
					// once and skip a reload requested during this load.
					loading = false;
					refresh();
					// Removing first keeps a single pending tick instead of stacking one per load.
					refreshHandler.removeMessages(0);
					refreshHandler.sendEmptyMessageDelayed(0, 1000);

					updateCreateButton();
					// Only the first owned ACCEPTED call is checked. The dialog closes on it only
					// if the user started a call here.
					for (CallListAdapter item : items) {
						if (item.isOwner && item.call.state == WebRtcCall.CallState.ACCEPTED) {
							if (startedCall) {
								dismiss();
							}
							break;
						}
					}
				}

				@Override
				public void onError(Exception error) {
					// An error leaves pendingRefresh as it was and starts no tick, so a request
					// made during the failed load waits for the next call event.
					loading = false;
				}
			};
		callLoader.load(null, LoadDirection.FORWARD, callback, 30);
	}

	private void setupCreateButton() {
		TextView createButton = dialogView.findViewById(R.id.create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no call state, the own call is inserted locally and startedCall is set. In
				// CALLING or ACCEPTED the button delegates to hangUpOwnCall and closes the dialog.
				if (callManager.getCallState() == null) {

					// With no call state, the own call is inserted into the list locally.
					startedCall = true;
					WebRtcCall ownCall = callbacks.getOwnCall();
					CallListAdapter ownCallView = new CallListAdapter(context, ownCall, true, false);
					// The own call goes at index 2 when at least two rows exist, and otherwise at
					// the end. Example: with 5 rows it becomes the third; with 1 row it becomes
					// the second.
					if (listAdapter.getItemCount() >= 2) {
						listAdapter.insertItems(Collections.singletonList(ownCallView), 2);
					} else {
						listAdapter.insertItems(Collections.singletonList(ownCallView), listAdapter.getItemCount());
					}
					emptyView.animate().alpha(0f);
					updateCreateButton();
				} else {
					callbacks.hangUpOwnCall();
					dismiss();
				}
			}
		});
		updateCreateButton();
	}

	private void updateCreateButton() {
		TextView createButton = dialogView.findViewById(R.id.create_button);
		// In read-only mode the button's parent is hidden, so the create button never shows.
		if (readOnly) {
			((View) createButton.getParent()).setVisibility(View.GONE);
		} else {
			// A null state means no own call. Any state other than null, CALLING or ACCEPTED keeps
			// the button's previous style.
			WebRtcCall.CallState callState = callManager.getCallState();
			if (callState == null) {
				createButton.setBackgroundResource(R.drawable.create_button_bg);
				createButton.setText(R.string.create_call);
				createButton.setTextColor(0xffffffff);
			} else if (callState == WebRtcCall.CallState.CALLING) {
				createButton.setTextColor(0xff666666);
				createButton.setBackgroundResource(R.drawable.button_calling_bg);
				createButton.setText(R.string.cancel_call);
			} else if (callState == WebRtcCall.CallState.ACCEPTED) {
				createButton.setTextColor(0xffffffff);
				createButton.setBackgroundResource(R.drawable.button_accepted_bg);
				createButton.setText(R.string.join_call);
			}
		}
	}

    /**
     * Each of the three subscribed events marks the list stale and reloads it. If a load is
     * already running, the reload is deferred until it finishes.
     */
    MessageHandler callEventListener = new MessageHandler() {
        @Override
        public void handleMessage(JSONObject message) {
            pendingRefresh = true;
            refresh();
        }
    };

	ItemsAdapter listAdapter = new ItemsAdapter();

	// Redraws the list every second so elapsed call times stay current
	Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Rebinding every row recomputes each elapsed-time text. The message
					// reschedules itself until dismiss removes it.
					listAdapter.notifyDataSetChanged();
					refreshHandler.sendEmptyMessageDelayed(0, 1000);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * The dialog's own dismiss listener calls back into this method. Setting dismissed before
	 * alertDialog.dismiss makes that nested call return at once.
	 */
	public void dismiss() {
		if (dismissed) {
			return;
		}
        eventBus.unregisterHandler("STREAM_CALL_INCOMING_COUNT", callEventListener);
        eventBus.unregisterHandler("STREAM_CALL_ENDED", callEventListener);
        eventBus.unregisterHandler("STREAM_CALL_ACCEPTED", callEventListener);
		dismissed = true;
		alertDialog.dismiss();
		refreshHandler.removeMessages(0);
	}

	/**
	 * onCallAction returns whether the dialog should close after accepting; after a hang-up the
	 * row closes the dialog regardless.
	 */
	public interface CallActions {
		WebRtcCall getOwnCall();
		void hangUpOwnCall();
		boolean onCallAction(WebRtcCall call, boolean accept);
	}

	/**
	 * Fades the flash overlay in over 64 ms, holds it for 2000 ms after the fade ends, then fades
	 * it out. Clearing the listener on the fade-out stops it from scheduling another cycle.
	 */
	public void flashHighlight() {
		flashView.animate().alpha(1).setDuration(64).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				refreshHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						flashView.animate().alpha(0).setDuration(64).setListener(null);
					}
				}, 2000);
			}
		});
	}
}
