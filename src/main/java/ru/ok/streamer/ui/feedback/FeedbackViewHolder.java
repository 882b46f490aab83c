/*
 * Holds and formats the views of one feedback row for FeedbackAdapter. The subscribe and thumbnail
 * views exist only in some layouts, so methods that touch them check for null first. The holder
 * registers with LikeActionManager as a SubscriptionListener, and getKey returns the bound
 * channel's ownerId. A subscribe tap sends a request through the manager. The manager's
 * setSubscribed callback then updates channel.subscribed and the button. reset must run before
 * each bind, since it drops the channel and restores the text and attachment views.
 */
package ru.ok.streamer.ui.feedback;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.movies.adapters.MovieThumbnailLoader;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;
import ru.ok.streamer.utils.DateFormatter;

class FeedbackViewHolder extends RecyclerView.ViewHolder implements LikeActionManager.SubscriptionListener {
	public final ImageGlideCircleView avatarView;
	public final TextView nameView;
	public final TextView eventView;
	public final TextView timeView;
	public final ImageView thumbnailView;
	public final ImageView iconView;
	public final ImageView subscribeView;
	private final TextView attachView;
	private final MovieThumbnailLoader mediaAdapter;
	/**
	 * Null until bindChannel runs and again after reset; while it is null, getKey returns null and
	 * setSubscribed does nothing.
	 */
	private Channel2 channel = null;

	public FeedbackViewHolder(View itemView) {
		super(itemView);
		LikeActionManager.getInstance().addListener(this);

		subscribeView = itemView.findViewById(R.id.subscribe);
		avatarView = itemView.findViewById(R.id.avatar);
		nameView = itemView.findViewById(R.id.name);
		eventView = itemView.findViewById(R.id.event);
		attachView = itemView.findViewById(R.id.attach);

		timeView = itemView.findViewById(R.id.time);
		thumbnailView = itemView.findViewById(R.id.thumbnail);
		iconView = itemView.findViewById(R.id.icon);
		mediaAdapter = new MovieThumbnailLoader(true, thumbnailView, UiUtils.createOptions(itemView.getContext()), true);
	}

	public void reset() {
		channel = null;
		attachView.setVisibility(View.GONE);
		eventView.setVisibility(View.VISIBLE);
		// Brings back the two-line limit and the visible event line that a previous binding may
		// have changed.
		eventView.setMaxLines(2);
	}

	public void setTime(long timeUtc) {
		// The timestamp is shown relative to the current time rather than as an absolute date.
		timeView.setText(DateFormatter.formatRelative(contextOf(), timeUtc, true));
	}

	public void setAttachType(AttachType attachType) {
		String attachString;

		// Labels are prefixed with emoji code points
		switch (attachType) {
			case PHOTO:
				attachString = "("
						+ formatAttachLabel(R.string.feedback_photo, 128247)
						+ ")";
				break;
			case MOVIE:
				attachString = "("
						+ formatAttachLabel(R.string.feedback_video, 127916)
						+ ")";
				break;
			case STICKER:
				attachString = "("
						+ formatAttachLabel(R.string.feedback_sticker, 127748)
						+ ")";
				break;
			case PHOTO_AND_MOVIE:
				// Joins both labels with the localized "and" inside one pair of parentheses.
				attachString = "("
						+ formatAttachLabel(R.string.feedback_photo, 128247)
						+ " "
						+ contextOf().getString(R.string.and)
						+ "  "
						+ formatAttachLabel(R.string.feedback_video, 127916)
						+ ")";
				break;
			default:
				attachString = "";
				break;
		}

		attachView.setText(attachString);
		// Each call shows the label; only reset hides it again.
		attachView.setVisibility(View.VISIBLE);
	}

	private Context contextOf() {
		return itemView.getContext();
	}

	private String formatAttachLabel(int stringResId, int codePoint) {
		// Character.toChars gives two chars for code points above 0xFFFF, so the label is one
		// symbol, a space, then the localized word.
		return new String(Character.toChars(codePoint)) + " " + contextOf().getString(stringResId);
	}

	public void setMedia(Video video) {
		List<MovieTag> photos = video.thumbnails;
		mediaAdapter.loadFromPhotos(photos, video);
	}

	public void setEventText(String status, String comment) {
		int plainColor = itemView.getContext().getResources().getColor(R.color.gray_feed_comment_text);
		// Only the comment is HTML-escaped, so markup typed in a comment shows as plain text. The
		// resolved color int goes into the font tag as a decimal number.
		eventView.setText(Html.fromHtml(status + ": <font color=\"" + plainColor + "\">" + TextUtils.htmlEncode(comment) + "</font>"));
	}

	enum AttachType {STICKER, PHOTO, PHOTO_AND_MOVIE, MOVIE}

	@Override
	public void setSubscribed(boolean subscribed) {
		if (subscribeView != null) {
			// Acts only when a channel is bound and the button's selected state differs, then
			// updates the model before the button.
			if (channel != null && subscribeView.isSelected() != subscribed) {
				channel.subscribed = subscribed;
				setSubscribedState(subscribed);
			}
		}
	}

	@Override
	public String getKey() {
		return channel != null ? channel.ownerId : null;
	}

	public void bindChannel(Channel2 channel) {
		this.channel = channel;
		if (subscribeView != null) {
			LikeActionManager likeActionManager = LikeActionManager.getInstance();
			likeActionManager.addListener(this);
			setSubscribedState(channel.subscribed);
			// The lambda reads channel.subscribed at tap time, so each tap asks for the opposite
			// of the current state.
			subscribeView.setOnClickListener(v -> onSubscribeClicked(channel, v));
		}
	}
	private void onSubscribeClicked(Channel2 channel, View clickedView) {
		// Only sends the request; the model and button change when the manager calls
		// setSubscribed.
		requestSubscription(channel.ownerId, !channel.subscribed);
	}

	public void requestSubscription(String ownerId, boolean isSubscribed) {
		DebugLog.debugFormat("%s - %s - %s", ownerId, isSubscribed);
		// true logs and sends a subscribe, and false logs and sends an unsubscribe.
		if (isSubscribed) {
			SubscriptionStats.logSubscribeUser(ownerId);
			LikeActionManager.getInstance().subscribeUser(ownerId);
		} else {
			SubscriptionStats.logUnsubscribeUser(ownerId);
			LikeActionManager.getInstance().unsubscribeUser(ownerId);
		}
	}

	public void setSubscribedState(boolean subscribed) {
		// The selected flag must mirror the subscribed state, because setSubscribed compares
		// against isSelected to skip updates that change nothing.
		if (subscribed) {
			subscribeView.setImageResource(R.drawable.ic_subscribe_done);
			subscribeView.setBackgroundResource(R.drawable.ic_subscribe_done_background);
			subscribeView.setSelected(true);
		} else {
			subscribeView.setImageResource(R.drawable.ic_subscribe_plus);
			subscribeView.setBackgroundResource(R.drawable.ic_subscribe_plus_background);
			subscribeView.setSelected(false);
		}
	}
}
