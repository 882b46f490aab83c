/*
 * Represents one call as a row in the paging adapter used by the call list dialog. A shared
 * factory inflates the row layout into a CallerViewHolder. bind fetches the controller and dialog
 * stored in the adapter under the two data keys, then fills in the name and avatar. It shows
 * accept and hang-up buttons according to the row's incoming and outgoing flags and the call
 * state, and sets a status line with the time since the call started. Buttons are drawn as tinted
 * icons on oval backgrounds.
 */
package ru.ok.streamer.rtc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import app.res.Drawables;
import app.res.Layouts;
import app.res.Strings;
import app.res.ViewIds;

import app.chat.message.CallInfo2;
import app.chat.message.TrackInfo;

import app.paging.recycler.DataKey;
import app.paging.recycler.PagingAdapter;

import ru.ok.video.annotations.ux.util.ViewUtils;

import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class CallerItem extends PagingAdapter.Item {

	/**
	 * One factory shared by every row; the dialog registers it with the adapter.
	 */
	static final PagingAdapter.ItemFactory holderFactory = new PagingAdapter.ItemFactory() {
		@Override
		public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(Layouts.item_rtc_caller, parent, false);
			return new CallerViewHolder(itemView);
		}
	};
	/**
	 * Must be the same key instances the dialog uses with putData, or bind reads nothing back.
	 */
	static final DataKey<CallListDialog.CallController> actionKey = new DataKey<>("call.action");
	static final DataKey<CallListDialog> dialogKey = new DataKey<>("call.list.dialog");
	final CallInfo2 call;
	final boolean isOutgoing;
	final boolean isIncoming;
	final Context context;

	public CallerItem(Context context, CallInfo2 call, boolean isOutgoingCall, boolean isIncoming) {
		// The item id is the hash of callId, so the same call keeps its id across reloads.
		super(holderFactory, call.callId.hashCode());
		this.context = context;
		this.call = call;
		isOutgoing = isOutgoingCall;
		this.isIncoming = isIncoming;
	}

	@Override
	public void bind(RecyclerView.ViewHolder holder, PagingAdapter owner, int position) {
		CallListDialog.CallController controller = owner.getData(actionKey);
		CallListDialog dialog = owner.getData(dialogKey);
		CallerViewHolder showViewHolder = (CallerViewHolder) holder;
		final TrackInfo user = call.user;
		showViewHolder.nameView.setText(user.getName());
		showViewHolder.avatarView.loadWithPlaceholder(user.avatarUrl, Drawables.ic_profile_empty);

		// Hang-up shows for incoming or outgoing rows. It rejects the call through
		// respondToCall(call, false) and always closes the dialog.
		if (isIncoming || isOutgoing) {
			final View.OnClickListener onHangUpClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.respondToCall(call, false);
					dialog.dismiss();
				}
			};
			showViewHolder.hangUpButton.setVisibility(View.VISIBLE);
			// An accepted call gets a different color pair and icon from one still ringing.
			if (call.state == CallInfo2.CallState.ACCEPTED) {
				styleActionButton(showViewHolder.hangUpButton, -0x10000, -0x1, Drawables.ic_del).setOnClickListener(onHangUpClicked);
			} else {
				styleActionButton(showViewHolder.hangUpButton, 0xFFF0F0F0, 0xFF666666, Drawables.ic_close_24).setOnClickListener(onHangUpClicked);
			}
		} else {
			showViewHolder.hangUpButton.setVisibility(View.GONE);
		}

		// Accept shows only for incoming calls not yet accepted, and the dialog closes only when
		// the controller reports success.
		if (isIncoming && call.state != CallInfo2.CallState.ACCEPTED) {
			showViewHolder.acceptButton.setVisibility(View.VISIBLE);
			styleActionButton(showViewHolder.acceptButton, 0xFFD58729, -0x1, Drawables.ic_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (controller.respondToCall(call, true)) {
						dialog.dismiss();
					}
				}
			});
		} else {
			showViewHolder.acceptButton.setVisibility(View.GONE);
		}

		// Re-evaluated on each of the dialog's one-second ticks, so the time shown keeps counting.
		if (call.state == CallInfo2.CallState.CALLING) {
			showViewHolder.subscribersView.setText(formatElapsedTime(Strings.rtc_call_waiting));
		} else {
			showViewHolder.subscribersView.setText(formatElapsedTime(Strings.rtc_caller_active_duration));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || CallerItem.class != o.getClass()) {
			return false;
		}

		CallerItem that = (CallerItem) o;

		// Rows are equal when they share a callId or a caller userId and have the same state. A
		// state change, for example CALLING to ACCEPTED, makes otherwise matching rows unequal.
		return (call.callId.equals(that.call.callId) || call.user.userId.equals(that.call.user.userId)) &&
			(call.state == that.call.state);

	}

	/**
	 * Turns milliseconds since callTime into minutes and seconds: 125400 ms gives 125 s, which
	 * formats as "2:05" inside the resource string. A callTime in the future gives an empty
	 * string. Locale.ENGLISH keeps the digits ASCII.
	 */
	private String formatElapsedTime(int resId) {
		long elapsed = System.currentTimeMillis() - call.callTime;
		if (elapsed < 0) {
			return "";
		}
		elapsed = elapsed / 1000; //to seconds
		long minutes = elapsed / 60;
		long seconds = elapsed % 60;
		String duration = String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
		return context.getString(resId, duration);
	}

	private ImageView styleActionButton(ImageView button, int colorBkg, int colorFore, int res) {
		Drawable iconDrawable = ContextCompat.getDrawable(context, res);
		// The done icon is rendered at 12 dp and other icons at 20 dp. SRC_IN tints only the
		// icon's opaque shape with colorFore before it is drawn into a bitmap.
		int size = res == Drawables.ic_done ? ViewUtils.dpToPxInt(context, 12) : ViewUtils.dpToPxInt(context, 20);
		iconDrawable.setBounds(0, 0, size, size);
		iconDrawable.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		iconDrawable.draw(new Canvas(icon));

		// The oval fill carries colorBkg. The button is returned so callers can chain
		// setOnClickListener.
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(colorBkg);

		button.setVisibility(View.VISIBLE);
		button.setImageBitmap(icon);
		button.setBackground(background);
		return button;
	}

	/**
	 * Caches the row's views once per holder so bind does no lookups; btn_1 is used as accept and
	 * btn_2 as hang-up.
	 */
	public static class CallerViewHolder extends RecyclerView.ViewHolder {

		final ImageGlideCircleView avatarView;
		final TextView nameView;
		private final TextView subscribersView;
		private final ImageView acceptButton;
		private final ImageView hangUpButton;

		public CallerViewHolder(View itemView) {
			super(itemView);
			avatarView = (ImageGlideCircleView) itemView.findViewById(ViewIds.avatar);

			nameView = (TextView) itemView.findViewById(ViewIds.name);
			subscribersView = (TextView) itemView.findViewById(ViewIds.subscribers);
			acceptButton = (ImageView) itemView.findViewById(ViewIds.btn_1);
			hangUpButton = (ImageView) itemView.findViewById(ViewIds.btn_2);
		}
	}
}
