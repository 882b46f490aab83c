/*
 * Shows a channel's feedback events in a RecyclerView and forwards clicks on them to a listener.
 * submitItems replaces the whole list and rebinds every row. getItemViewType sorts events into
 * three view types, and createFeedbackViewHolder picks a layout from that type. bindViewHolder
 * fills a FeedbackViewHolder with the avatar, name, time, video thumbnail, subscribe button,
 * status text and attachment label. Clicks on the avatar, thumbnail and whole row reach the single
 * FeedbackListener only if one has been set.
 */
package ru.ok.streamer.ui.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.feed.channelevent.ChannelEvent;
import ru.ok.feed.channelevent.model.EventType;
import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.comments.model.Attachment;
import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.Gender;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.list.ItemsReceiver;

public class FeedbackAdapter extends  RecyclerView.Adapter implements ItemsReceiver<ChannelEvent> {

	/**
	 * Backing list that the adapter owns; submitItems copies into it, and every position indexes
	 * into it.
	 */
	private final List<ChannelEvent> items = new ArrayList<>();

	/**
	 * May be null; each click handler reads it into a local and checks it, so clicks before
	 * setListener do nothing.
	 */
	private FeedbackListener listener;

	@SuppressWarnings("RedundantCast")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder always builds a FeedbackViewHolder.
		bindViewHolder((FeedbackViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createFeedbackViewHolder(parent, viewType);
	}

	@NonNull
	public FeedbackViewHolder createFeedbackViewHolder(ViewGroup parent, int viewType) {
		int layoutRes = R.layout.item_feedback_event_def;
		// Only subscription events (type 2) get their own layout. Types 0 and 1 share the default
		// layout and differ only in bindViewHolder's check for type 1.
		if (viewType == 2) {
			layoutRes = R.layout.item_feedback_event_subscription;
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
		return new FeedbackViewHolder(view);
	}

	@Override
	public int getItemViewType(int position) {
		FeedEvent event = items.get(position).getEvent();
		// RESHARE, LIKE and any other type fall through to 0, which shows the status text alone.
		switch (event.type) {
			case COMMENT:
			case COMMENT_LIKE:
			case COMMENT_RESHARE:
				return 1;
			case SUBSCRIPTION:
				return 2;
		}
		return 0;
	}

	public void bindViewHolder(FeedbackViewHolder holder, int position) {

		ChannelEvent channelEvent = items.get(position);
		final FeedEvent event = channelEvent.getEvent();
		Channel2 channel = channelEvent.getChannel();


		final User u = event.user;
		// Holders are recycled, so reset must run first. Otherwise a hidden event line or
		// attachment label from an earlier sticker row would carry over.
		holder.reset();
		if (u != null) {
			holder.avatarView.loadUrl(u.getPhotoUrl(), R.drawable.ic_profile_empty);
			holder.nameView.setText(u.getName().trim());
			holder.avatarView.setOnClickListener(v -> onUserClicked(u, v));
		}

		holder.setTime(event.timestamp);

		// Thumbnail and subscribe views exist only in some layouts, so each is null-checked.
		// INVISIBLE keeps the thumbnail's space so rows stay aligned.
		if (holder.thumbnailView != null) {
			if (event.content != null) {
				holder.setMedia((Video) event.content);
				holder.thumbnailView.setOnClickListener(v -> onVideoClicked(event, v));
				holder.thumbnailView.setVisibility(View.VISIBLE);
			} else {
				holder.thumbnailView.setVisibility(View.INVISIBLE);
			}
		}
		if (holder.subscribeView != null && channel != null) {
			holder.bindChannel(channel);
		}

		// With no user the gender is null, and the resource lookup then picks the non-female
		// strings.
		int statusResId = getFeedbackTextRes(event.type, u == null ? null : u.gender);

		// Only comment-type rows that carry a comment show the status joined with the comment
		// text. Every other row shows just the status string.
		if (holder.getItemViewType() == 1 && event.comment != null) {
			String statusTxt = contextOf(holder).getString(statusResId);
			String commentTxt = event.comment.text;
			// A sticker comment hides the text line and shows only the sticker label.
			if (isStickerText(commentTxt)) {
				holder.eventView.setVisibility(View.GONE);
				holder.setAttachType(FeedbackViewHolder.AttachType.STICKER);
			} else {
				List<Attachment> attaches = event.comment.attachments;
				if (attaches.size() > 0) {
					boolean hasPhoto = false;
					boolean hasMovie = false;

					// Stops as soon as both kinds of attachment are found
					for (Attachment attach : attaches) {
						// Any attachment that is not MOVIE counts as a photo. [MOVIE, PHOTO]
						// breaks at the photo; [PHOTO, MOVIE] scans to the end, and both give
						// PHOTO_AND_MOVIE.
						if (attach.type == Attachment.AttachmentType.MOVIE) {
							hasMovie = true;
						} else {
							hasPhoto = true;
							if (hasMovie) {
								break;
							}
						}
					}

					if (hasPhoto && hasMovie) {
						holder.setAttachType(FeedbackViewHolder.AttachType.PHOTO_AND_MOVIE);
					} else if (hasMovie) {
						holder.setAttachType(FeedbackViewHolder.AttachType.MOVIE);
					} else {
						holder.setAttachType(FeedbackViewHolder.AttachType.PHOTO);
					}

					// When attachments exist and the trimmed text is empty, the row shows only the
					// status icon and attachment label.
					commentTxt = commentTxt.trim();
					if (commentTxt.length() > 0) {
						holder.setEventText(statusTxt, commentTxt);
					} else {
						holder.eventView.setVisibility(View.GONE);
					}
				} else {
					holder.setEventText(statusTxt, commentTxt);
				}

			}

		} else {
			holder.eventView.setText(statusResId);
		}
		holder.iconView.setImageResource(getFeedbackIconRes(event.type));
		// A tap on the row goes to onCommentClicked, which acts only when the event has a comment
		// and a video with a discussion.
		holder.itemView.setOnClickListener(v -> onCommentClicked(event, v));

	}

	private void onUserClicked(User user, View clickedView) {
		FeedbackListener l = listener;
		if (l != null) {
			l.openUser(user);
		}
	}

	private void onVideoClicked(FeedEvent event, View clickedView) {
		FeedbackListener l = listener;
		if (l != null) {
			l.openVideo((Video) event.content);
		}
	}

	private void onCommentClicked(FeedEvent event, View clickedView) {
		FeedbackListener l = listener;
		// All four conditions must hold, so taps on like or subscription rows do nothing.
		if (l != null && event.comment != null && event.content != null && ((Video) event.content).discussion != null) {
			l.openComments(((Video) event.content).discussion, event.comment);
		}
	}

	private boolean isStickerText(String text) {
		// String.matches needs the whole text to match. For example, "#abc12#3:4s#" is treated as
		// a sticker, while "hi #abc12#3:4s#" is not.
		return text.matches("#([a-zA-Z0-9]+)#\\d+:\\d+s#");
	}

	private Context contextOf(FeedbackViewHolder holder) {
		return holder.itemView.getContext();
	}

	private static @StringRes
	int getFeedbackTextRes(EventType type, Gender gender) {
		switch (type) {
			case COMMENT:
				return gender == Gender.FEMALE ? R.string.feedback_comment_w : R.string.feedback_comment_m;
			case COMMENT_LIKE:
				return R.string.feedback_like_comment;
			case RESHARE:
				return gender == Gender.FEMALE ? R.string.feedback_reshare_w : R.string.feedback_reshare_m;
			case SUBSCRIPTION:
				return gender == Gender.FEMALE ? R.string.feedback_subscribe_w : R.string.feedback_subscribe_m;
			case LIKE:
				return R.string.feedback_like_video;
			case COMMENT_RESHARE:
			default:
				return R.string.feedback_none;
		}
	}

	private static @DrawableRes
	int getFeedbackIconRes(EventType type) {
		switch (type) {
			case COMMENT:
				return R.drawable.ic_notify_com;
			case COMMENT_LIKE:
			case LIKE:
				return R.drawable.ic_notify_like;
			case RESHARE:
			case SUBSCRIPTION:
			case COMMENT_RESHARE:
			default:
				return R.drawable.ic_notify_sub;
		}
	}

	public void setListener(FeedbackListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}



	@Override
	public void submitItems(List<ChannelEvent> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public interface FeedbackListener {
		void openUser(User user);

		void openVideo(Video video);

		void openComments(DiscussionInfo discussion, Comment comment);
	}
}
