/*
 * Binds one ranked donor entry to a row showing rank, avatar, name, subscriber count and donated
 * amount, with ranks 1 to 3 highlighted. The fragment also uses it for the pinned current-user
 * row, passing the same formats and no click listener.
 */
package ru.ok.streamer.ui.donation;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public final class DonationTopViewHolder extends RecyclerView.ViewHolder {

    public final NumberFormat numberFormat;
    public final DecimalFormat decimalFormat;
    public final TextView rankView;
    public final ImageGlideCircleView avatarView;
    public final TextView nameView;
    public final TextView subscribersView;
    public final TextView amountView;


    /**
     * The caller shares the formats: numberFormat is used for subscriber counts and decimalFormat
     * for amounts.
     */
    public DonationTopViewHolder(View itemView,
                                 NumberFormat numberFormat, DecimalFormat decimalFormat,
                                 View.OnClickListener clickListener) {
        super(itemView);

        this.numberFormat = numberFormat;
        this.decimalFormat = decimalFormat;
        rankView = (TextView) itemView.findViewById(R.id.number);
        avatarView = (ImageGlideCircleView) itemView.findViewById(R.id.avatar);
        nameView = (TextView) itemView.findViewById(R.id.name);
        subscribersView = (TextView) itemView.findViewById(R.id.subscribers);
        amountView = (TextView) itemView.findViewById(R.id.amount);

        itemView.setOnClickListener(clickListener);
    }

    public void bind(DonationTopLoader.TopItem item) {
        Resources resources = itemView.getContext().getResources();

        rankView.setText(Integer.toString(item.rank));
        // Ranks 1 to 3 get a bold, distinct colour; the else branch resets both because a recycled
        // row may still carry an earlier top-3 style.
        if (item.rank <= 3) {
            rankView.setTextColor(resources.getColor(R.color.color_text_4));
            rankView.setTypeface(null, Typeface.BOLD);
        } else {
            rankView.setTextColor(resources.getColor(R.color.color_text_3));
            rankView.setTypeface(null, Typeface.NORMAL);
        }

        nameView.setText(item.name);

        avatarView.loadUrl(item.avatarUrl, R.drawable.ic_profile_empty);

        // The plural form is chosen from the raw count while the shown number is locale-formatted,
        // so 1500 can display as 1,500 in an English locale.
        String subscribers = numberFormat.format(item.subscribers);
        subscribersView.setText(resources.getQuantityString(R.plurals.subscribers_count_line, item.subscribers, subscribers));

        amountView.setText(decimalFormat.format(item.amount));
        // Each of the top three gets its own tint for the amount background; every other rank gets
        // the same neutral tint, set explicitly so a recycled row loses an earlier colour.
        if (item.rank == 1) {
            tintBackground(amountView, resources.getColor(R.color.golden_poppy));
        } else if (item.rank == 2) {
            tintBackground(amountView, resources.getColor(R.color.ufo_green));
        } else if (item.rank == 3) {
            tintBackground(amountView, resources.getColor(R.color.medium_slate_blue));
        } else {
            tintBackground(amountView, resources.getColor(R.color.pastel_gray));
        }

        // Keeps the bound item on the row view so code holding only the view can read it back.
        itemView.setTag(item);
    }

    /**
     * Requires the view to have a background drawable; SRC_ATOP paints the colour over the
     * drawable's opaque pixels, which keeps its shape.
     */
    public static void tintBackground(View view, int color) {
        Drawable background = view.getBackground();
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
