/*
 * Shows one comment attachment as a thumbnail: a full-size image with a duration badge or a live
 * icon in the top-end corner. The constructor builds the three child views once, and bind
 * reconfigures them for each attachment: it sets the size, loads the image through Glide with a
 * grey placeholder, picks which overlay shows and sets the click action. bind casts the current
 * layout params to RelativeLayout.LayoutParams, so the view must already have such params from a
 * RelativeLayout parent before bind is called.
 */
package ru.ok.streamer.ui.comments.comments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.ok.comments.model.Attachment;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.utils.TimeFormatter;
import com.bumptech.glide.RequestBuilder;
import ru.ok.video.annotations.ux.util.ViewUtils;

import ru.ok.live.R;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.photo.PhotoActivity;

public class FeedCommentAttachView extends FrameLayout {
    public final ImageView photo;
    private final TextView durationText;
    private final ImageView liveIcon;
    /**
     * One placeholder drawable is reused on every bind and shown while Glide loads the image.
     */
    final ColorDrawable placeholder = new ColorDrawable(0xffd8d8d8);

    public FeedCommentAttachView(Context context) {
        super(context);
        photo = new ImageView(context);
        LayoutParams photoLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        photo.setLayoutParams(photoLp);
        addView(photo);

        durationText = new TextView(context);
        LayoutParams durationLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        durationLp.gravity = Gravity.END | Gravity.TOP;
        int paddingHorizontal = ViewUtils.dpToPxInt(context, 5);
        durationLp.topMargin = ViewUtils.dpToPxInt(context, 4);
        durationLp.rightMargin = ViewUtils.dpToPxInt(context, 4);
        durationText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        durationText.setTextColor(0xffffffff);
        durationText.setTextSize(12);
        durationText.setBackgroundResource(R.drawable.rectangle_tough_rounded);
        // The duration badge and the live icon share the same gravity and margins, so they sit in
        // the same corner, and bind keeps at most one of them visible.
        addView(durationText, durationLp);

        liveIcon = new ImageView(context);
        liveIcon.setImageResource(R.drawable.ic_live);
        LayoutParams liveLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        liveLp.gravity = Gravity.END | Gravity.TOP;
        liveLp.topMargin = ViewUtils.dpToPxInt(context, 4);
        liveLp.rightMargin = ViewUtils.dpToPxInt(context, 4);
        addView(liveIcon, liveLp);
    }

    public void bind(final Attachment attachment) {
        // The params object is changed in place; the cast fails if the parent is not a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if (attachment.type == Attachment.AttachmentType.PHOTO) {
            // Photos use an 80 by 80 dp square.
            layoutParams.width = ViewUtils.dpToPxInt(getContext(), 80);
            layoutParams.height = ViewUtils.dpToPxInt(getContext(), 80);
            RequestBuilder<Drawable> b = Glide.with(getContext()).load(attachment.url);
            b.placeholder(placeholder);
            b.into(photo);
            // Both overlays are hidden here because a reused view may still show them from an
            // earlier movie bind.
            durationText.setVisibility(GONE);
            liveIcon.setVisibility(GONE);
            setOnClickListener(v -> {
                String id = attachment.id;
                String title = getResources().getString(R.string.comment_title);
                PhotoActivity.start(getContext(), id, 2, title);
            });
        } else if (attachment.type == Attachment.AttachmentType.MOVIE) {
            // Movies use a wider 140 by 80 dp frame.
            layoutParams.width = ViewUtils.dpToPxInt(getContext(), 140);
            layoutParams.height = ViewUtils.dpToPxInt(getContext(), 80);
            RequestBuilder<Drawable> b = Glide.with(getContext()).load(attachment.url);
            b.placeholder(placeholder);
            b.into(photo);
            // Integer division truncates, so 65400 gives 65 while any value below 1000 gives 0 and
            // takes the live branch.
            int duration = attachment.duration / 1000;
            if (duration > 0) {
                String durationString = TimeFormatter.formatTime(duration);
                durationText.setText(durationString);
                durationText.setVisibility(VISIBLE);
                liveIcon.setVisibility(GONE);
            } else {
                durationText.setVisibility(GONE);
                liveIcon.setVisibility(VISIBLE);
            }
            setOnClickListener(v -> new PlayerActivity.Builder(attachment.videoId, VideoSource.comment_attach.name()).start(v.getContext()));
        } else {
            // Only the photo and movie types are handled; any other type throws, so the view is
            // never left half-bound.
            throw new IllegalArgumentException("FeedComment: wrong attach type " + attachment.type);
        }
    }
}
