/*
 * One row of the call list. Each instance wraps a WebRtcCall and binds it into a shared view
 * holder with avatar, name, elapsed-time status and up to two round buttons. Rows reach the dialog
 * and action callbacks through adapter extras that CallDialog sets. The item id comes from the
 * call id's hash, while equals decides when two rows count as the same content.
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

import resources.rtc.R;

import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.paging.adapter.ExtraKey;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class CallListAdapter extends ItemsAdapter.Item {

	/**
	 * Adapter-extra keys under which CallDialog stores its action callbacks and itself for bind to
	 * read.
	 */
	static final ExtraKey<CallDialog.CallActions> actionKey = new ExtraKey<>("call.action");
	static final ExtraKey<CallDialog> dialogKey = new ExtraKey<>("call.list.dialog");

	final Context context;
	final WebRtcCall call;
	final boolean readOnly;
	final boolean isOwner;

	public CallListAdapter(Context context, WebRtcCall call, boolean isOwner, boolean readOnly) {
		// The item id is callId.hashCode(), so it stays the same for a call across reloads.
		super(viewHolderFactory, call.callId.hashCode());
		this.context = context;
		this.call = call;
		this.isOwner = isOwner;
		this.readOnly = readOnly;
	}

	static final ItemsAdapter.ItemFactory viewHolderFactory = new ItemsAdapter.ItemFactory() {
		@Override
		public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
			View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_list_item, parent, false);
			return new CallViewHolder(inflate);
		}
	};

	@Override
	public void bind(RecyclerView.ViewHolder rawHolder, ItemsAdapter adapter, int position) {
		CallDialog.CallActions actions = adapter.getExtra(actionKey);
		CallDialog callDialog = adapter.getExtra(dialogKey);
		CallViewHolder holder = (CallViewHolder) rawHolder;
		UserInfo aboutUser = call.user;
		holder.title.setText(aboutUser.getFullName());
		holder.avatar.loadUrl(aboutUser.avatarUrl, R.drawable.avatar_placeholder);
		// The owner and read-only viewers get a hang-up button: the hangup icon on red when
		// ACCEPTED, and the accept icon on grey otherwise. Either click sends onCallAction with
		// accept false and closes the dialog.
		if ((readOnly || isOwner)) {
			final View.OnClickListener onHangupClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actions.onCallAction(call, false);
					callDialog.dismiss();
				}
			};
			holder.hangupButton.setVisibility(View.VISIBLE);
			if (call.state == WebRtcCall.CallState.ACCEPTED) {
				styleButton(holder.hangupButton, 0xFFFF0000, 0xffffffff, R.drawable.call_hangup_icon).setOnClickListener(onHangupClick);
			} else {
				styleButton(holder.hangupButton, 0xFFF0F0F0, 0xFF666666, R.drawable.call_accept_icon).setOnClickListener(onHangupClick);
			}
		} else {
			holder.hangupButton.setVisibility(View.GONE);
		}
		// The accept button shows only in read-only mode and only for calls not yet ACCEPTED. Its
		// click closes the dialog only when onCallAction returns true.
		if (!readOnly || call.state == WebRtcCall.CallState.ACCEPTED) {
			holder.acceptButton.setVisibility(View.GONE);
		} else {
			holder.acceptButton.setVisibility(View.VISIBLE);
			styleButton(holder.acceptButton, 0xFFD58729, 0xFFFFFFFF, R.drawable.call_small_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actions.onCallAction(call, true)) {
						callDialog.dismiss();
					}
				}
			});
		}
		// CALLING rows use the calling text and every other state uses the incoming text; both
		// show elapsed time.
		if (call.state == WebRtcCall.CallState.CALLING) {
			holder.status.setText(elapsedText(R.string.calling_elapsed));
		} else {
			holder.status.setText(elapsedText(R.string.incoming_elapsed));
		}
	}

	private String elapsedText(int elapsedId) {
		// callTimeMs is treated as a start timestamp in epoch milliseconds. Example: a start
		// 125000 ms ago gives "2:05". A negative result, such as from a clock ahead of now, shows
		// an empty status.
		long elapsedSinceCall = System.currentTimeMillis() - call.callTimeMs;
		if (elapsedSinceCall < 0) {
			return "";
		}
		// Integer division drops partial seconds. Minutes are not wrapped into hours, so 3725 s
		// gives "62:05".
		long durationInSeconds = elapsedSinceCall / 1000;
		long seconds = durationInSeconds % 60L;
		long minutes = durationInSeconds / 60L;
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		String secondsString = String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
		return context.getString(elapsedId, secondsString);
	}

	/**
	 * Caches the row's child views so bind avoids repeated lookups.
	 */
	public static class CallViewHolder extends RecyclerView.ViewHolder {

		final ImageGlideCircleView avatar;
		final TextView title;
		private final TextView status;
		private final ImageView acceptButton;
		private final ImageView hangupButton;

		public CallViewHolder(View itemView) {
			super(itemView);
			this.avatar = itemView.findViewById(R.id.avatar);
			this.title = itemView.findViewById(R.id.title);
			this.status = itemView.findViewById(R.id.status);
			this.acceptButton = itemView.findViewById(R.id.accept_button);
			this.hangupButton = itemView.findViewById(R.id.hangup_button);
		}
	}

	/**
	 * Tints the icon to colorFg and renders it into a square bitmap, 12 dp for the small call icon
	 * and 20 dp otherwise. An oval in colorBg goes behind it. The button is made visible and
	 * returned so a click listener can be chained.
	 */
	private ImageView styleButton(ImageView button, int colorBg, int colorFg, int resId) {
		Drawable icon = ContextCompat.getDrawable(context, resId);
		int iconSize = resId == R.drawable.call_small_icon ? UiUtils.dpToPx(this.context, 12)
			: UiUtils.dpToPx(this.context, 20);
		icon.setBounds(0, 0, iconSize, iconSize);
		icon.setColorFilter(colorFg, PorterDuff.Mode.SRC_IN);
		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(bitmap));
		ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
		shapeDrawable.getPaint().setColor(colorBg);
		button.setVisibility(View.VISIBLE);
		button.setImageBitmap(bitmap);
		button.setBackground(shapeDrawable);
		return button;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CallListAdapter that = (CallListAdapter) o;
		// Rows match on either the call id or the caller's user id, plus equal state. Two calls
		// from one user in the same state therefore compare equal even with different ids.
		boolean sameId = call.callId.equals(that.call.callId) ||
			call.user.userId.equals(that.call.user.userId);
		boolean sameState = call.state == that.call.state;
		return sameId && sameState;
	}
}
