/*
 * Shows a comment attachment as a thumbnail with either a duration badge or a live icon in its
 * top-end corner, and sends taps to a photo viewer or a video player. The constructor builds the
 * three child views once. bind(...) then resizes the view, loads the thumbnail with Glide,
 * switches badge visibility and replaces the click listener for the given attachment, so the same
 * instance can be rebound to another attachment.
 */
package ru.ok.streamer.ui.comments.comments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.ok.comments.model.Attachment;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.photo.PhotoActivity;
import ru.ok.streamer.utils.TimeFormatter;

public class CommentAttachView extends FrameLayout {

    /**
     * Grey placeholder that Glide shows until each thumbnail loads; each view instance has its
     * own.
     */
    final ColorDrawable placeholder = new ColorDrawable(0xffd8d8d8);

    public final ImageView imageView;
    private final TextView durationView;
    private final ImageView liveIcon;

    public CommentAttachView(Context context) {
        super(context);

        // The image fills the frame and is added first, so the badges added after it draw on top,
        // since FrameLayout stacks children in the order they are added.
        imageView = new ImageView(context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imageView);

        durationView = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.TOP;

        int hPadding = UiUtils.dpToPx(context, 5);
        params.topMargin = UiUtils.dpToPx(context, 4);
        params.rightMargin = UiUtils.dpToPx(context, 4);
        durationView.setPadding(hPadding, 0, hPadding, 0);
        durationView.setTextColor(0xffffffff);
        durationView.setTextSize(12);
        durationView.setBackgroundResource(R.drawable.rectangle_tough_rounded);
        addView(durationView, params);

        // The live icon uses the same corner and margins as the duration badge; bind keeps at most
        // one of them visible.
        liveIcon = new ImageView(context);
        liveIcon.setImageResource(R.drawable.ic_live);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.TOP;
        params.topMargin = UiUtils.dpToPx(context, 4);
        params.rightMargin = UiUtils.dpToPx(context, 4);
        addView(liveIcon, params);
    }

    public void bind(Attachment a) {
        // The cast requires the parent to be a RelativeLayout; width and height are written into
        // the existing params object rather than into a new one.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if (a.type == Attachment.AttachmentType.PHOTO) {
            layoutParams.width = UiUtils.dpToPx(getContext(), 80);
            layoutParams.height = UiUtils.dpToPx(getContext(), 80);
            Glide.with(getContext()).load(a.url).placeholder(placeholder).into(imageView);
            durationView.setVisibility(GONE);
            liveIcon.setVisibility(GONE);
            setOnClickListener(v -> onPhotoClick(a, v));
        } else if (a.type == Attachment.AttachmentType.MOVIE) {
            layoutParams.width = UiUtils.dpToPx(getContext(), 140);
            layoutParams.height = UiUtils.dpToPx(getContext(), 80);
            Glide.with(getContext()).load(a.url).placeholder(placeholder).into(imageView);
            // Integer division by 1000 gives whole seconds, e.g. 90500 becomes 90; any value under
            // 1000, including 0, gives 0 and takes the live-icon branch.
            int duration = a.duration / 1000;
            if (duration > 0) {
                String time = TimeFormatter.formatTime(duration);
                durationView.setText(time);
                durationView.setVisibility(VISIBLE);
                liveIcon.setVisibility(GONE);
            } else {
                durationView.setVisibility(GONE);
                liveIcon.setVisibility(VISIBLE);
            }
            setOnClickListener(v -> onMovieClick(a, v));
        } else {
            // Only PHOTO and MOVIE are accepted; any other type throws.
            throw new IllegalArgumentException("FeedComment: wrong attach type " + a.type);
        }
    }

    private void onPhotoClick(Attachment a, View v) {
        String photoId = a.id;
        String title = getResources().getString(R.string.comment_title);
        // Passes the attachment id, a fixed 2 and the localized comment title to the photo screen.
        PhotoActivity.start(getContext(), photoId, 2, title);
    }

    private static void onMovieClick(Attachment a, View v) {
        String videoId = a.videoId;
        // Opens the player by videoId, not by the id used for photos, and tags the source with the
        // comment_attach enum name.
        new PlayerActivity.Builder(videoId, VideoSource.comment_attach.name()).start(v.getContext());
    }
}
