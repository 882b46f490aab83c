/*
 * Shows one donation as a list item: donor avatar and name, an optional message, the gift image,
 * the formatted amount, a tinted bubble and, when the gift has a time to live, a progress bar that
 * fills over that time. The constructor wires the click listeners once and prepares the end
 * listener for the TTL animation. bind fills the views for each donate and stores it as a tag on
 * the item, the avatar and the bubble, so the shared listeners and the expiry callback can tell
 * which donate a view shows. Every view is looked up optionally, so a layout lacking some of them
 * still binds.
 */
package ru.ok.streamer.ui.donation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;

import ru.ok.live.R;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public final class DonationViewHolder extends RecyclerView.ViewHolder {
    private final View bubbleContainer;
    private final ImageGlideUrlView donateImageView;
    private final ImageGlideUrlView avatarView;
    private final TextView amountView;
    private final TextView messageView;
    private final View textDivider;
    private final TextView nameView;
    private final ProgressBar progressBar;
    private final DecimalFormat amountFormat;
    /**
     * Null with the four-argument constructor; the bar then still animates, but expiry is reported
     * to nobody.
     */
    private final TtlListener ttlListener;
    private final Animator.AnimatorListener ttlEndListener;

    /**
     * The running TTL animation, or null when none is running.
     */
    private ObjectAnimator ttlAnimator;

    /**
     * Told when a bound donation's TTL animation runs to its end.
     */
    public interface TtlListener {

        void onDonationTtlExpired(@NonNull Donate donate);
    }

    public DonationViewHolder(final View view, DecimalFormat format, View.OnClickListener bubbleListener,
            View.OnClickListener ownerListener) {
        this(view, format, bubbleListener, ownerListener, null);
    }

    public DonationViewHolder(final View view, DecimalFormat format, View.OnClickListener bubbleListener,
            View.OnClickListener ownerListener, TtlListener ttlListener) {
        super(view);
        amountFormat = format;
        this.ttlListener = ttlListener;
        bubbleContainer = view.findViewById(R.id.bubble_container);
        donateImageView = (ImageGlideUrlView) view.findViewById(R.id.donate_image_view);
        avatarView = (ImageGlideUrlView) view.findViewById(R.id.avatar);
        amountView = (TextView) view.findViewById(R.id.amount);
        messageView = (TextView) view.findViewById(R.id.text);
        textDivider = view.findViewById(R.id.text_divider);
        nameView = (TextView) view.findViewById(R.id.name);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        if (bubbleContainer != null && bubbleListener != null) {
            bubbleContainer.setOnClickListener(bubbleListener);
        }
        if (avatarView != null && ownerListener != null) {
            avatarView.setOnClickListener(ownerListener);
        }
        // The end listener exists only when there is a progress bar, since only then does bind
        // start an animation.
        if (progressBar != null) {
            ttlEndListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Reads the donate from the item tag when the animation ends, so it reports
                    // whichever donate is bound at that moment.
                    animation.removeListener(DonationViewHolder.this.ttlEndListener);
                    ttlAnimator = null;
                    if (DonationViewHolder.this.ttlListener != null) {
                        Donate donate = (Donate) view.getTag();
                        if (donate != null) {
                            DonationViewHolder.this.ttlListener.onDonationTtlExpired(donate);
                        }
                    }
                }
            };
        } else {
            ttlEndListener = null;
        }
    }

    /**
     * Holders are recycled, so every branch sets or resets its view, including visibility, tint
     * and the TTL bar.
     */
    public void bind(@NonNull Donate donate) {
        final Resources res = itemView.getContext().getResources();
        itemView.setTag(donate);
        if (avatarView != null) {
            // Anonymous donations show the empty-profile placeholder and the anonymous label
            // instead of the user's avatar and name.
            if (!donate.isAnonymous()) {
                avatarView.loadUrl(donate.getUserAvatar(), R.drawable.ic_profile_empty);
            } else {
                avatarView.setImageResource(R.drawable.ic_profile_empty);
            }
            avatarView.setTag(R.id.tag_owner, donate);
        }
        if (nameView != null) {
            if (!donate.isAnonymous()) {
                nameView.setText(donate.getUserName());
            } else {
                nameView.setText(res.getString(R.string.donation_anonymus));
            }
            // Name and message use the donate's own color when set and white otherwise; the amount
            // is always white.
            applyTextColor(itemView.getContext(), nameView, donate.textColor, R.color.white);
        }
        if (!TextUtils.isEmpty(donate.text)) {
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(donate.text);
                applyTextColor(itemView.getContext(), messageView, donate.textColor, R.color.white);
            }
            if (textDivider != null) {
                textDivider.setVisibility(View.VISIBLE);
            }
        } else {
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            if (textDivider != null) {
                textDivider.setVisibility(View.GONE);
            }
        }
        if (donateImageView != null) {
            donateImageView.setUrl(donate.imageUrl);
        }
        if (amountView != null) {
            if (amountFormat != null) {
                // With a format an amount of 1500 shows as "1 500"; without one, as "1500".
                amountView.setText(amountFormat.format(donate.amount));
            } else {
                amountView.setText(Integer.toString(donate.amount));
            }
            applyTextColor(itemView.getContext(), amountView, null, R.color.white);
        }
        if (bubbleContainer != null) {
            if (donate.backgroundColor != null) {
                // SRC_ATOP tints the bubble background with the donation color; a donation without
                // a color clears the tint left over from a previous bind.
                bubbleContainer.getBackground().setColorFilter(donate.backgroundColor,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                bubbleContainer.getBackground().clearColorFilter();
            }
            bubbleContainer.setTag(donate);
        }
        if (progressBar != null) {
            if (ttlAnimator != null) {
                // The listener is removed before cancel because cancel also ends the animation,
                // which would otherwise report expiry for the donation being replaced.
                ttlAnimator.removeListener(ttlEndListener);
                ttlAnimator.cancel();
                ttlAnimator = null;
            }
            if (donate.ttl != null) {
                progressBar.setVisibility(View.VISIBLE);
                // Example: a ttl of 5000 fills the bar from 0 to 1000 over 5000 ms, fast at first
                // under the decelerate curve. The fixed max of 1000 keeps the fill resolution the
                // same whatever the duration.
                progressBar.setMax(1000);
                progressBar.setProgress(0);
                ttlAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
                ttlAnimator.setInterpolator(new DecelerateInterpolator());
                ttlAnimator.addListener(ttlEndListener);
                ttlAnimator.setDuration(donate.ttl);
                ttlAnimator.start();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null color falls back to the given color resource; a null view is ignored.
     */
    private static void applyTextColor(Context context, TextView textView, Integer color, int resId) {
        if (textView != null) {
            if (color != null) {
                textView.setTextColor(color);
            } else {
                textView.setTextColor(ContextCompat.getColor(context, resId));
            }
        }
    }
}
