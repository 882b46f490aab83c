/*
 * Shows a grid of donation choices, each a Donate paired with a label string, and reports taps to
 * a listener. setItems or restoreState replaces the whole item list and refreshes every row, while
 * saveState writes that same list into a Bundle under "donateItems", the key restoreState reads.
 * On each bind a row gets the shared image listener, which adds a cross-fade to its image request,
 * then shows the amount and colours. A tap looks up the item by the position the row was bound at
 * and hands donate, label and row view to the listener.
 */
package ru.ok.streamer.ui.donation;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.model.donate.Donate;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class DonatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row taps; while it is null, taps are ignored.
     */
    private OnDonateSelectedListener donateListener;

    /**
     * Created lazily on the first bind and shared by all rows; it caches one transition options
     * object for every request.
     */
    private ImageGlideUrlView.GlideRequestListener glideListener;

    /**
     * Backing list in display order; rows index straight into it, and saveState parcels it as is.
     */
    private final ArrayList<DonateItem> items = new ArrayList<>();

    public DonatesAdapter() {
    }

    public void setDonateListener(OnDonateSelectedListener listener) {
        this.donateListener = listener;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * One item per pair in order, with first as the donate and second as the label; a null list
     * leaves the adapter empty.
     */
    public void setItems(List<Pair<Donate, String>> donates) {
        items.clear();
        if (donates!=null) {
            for (Pair<Donate, String> pair : donates) {
                items.add(new DonateItem(pair));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * If the Bundle has no list under "donateItems", the adapter ends up empty.
     */
    public void restoreState(Bundle inState) {
        items.clear();
        ArrayList<DonateItem> list = inState.getParcelableArrayList("donateItems");
        if (list!=null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("donateItems", items);
    }

    /**
     * Linear search by Donate.equals; returns the first matching index, or -1 when nothing matches
     * or the list is empty.
     */
    public int indexOfDonate(Donate donate) {
        for (int i = 0; i < items.size(); ++i) {
            DonateItem item = items.get(i);
            if (item.donate.equals(donate)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_donate, parent, false);
        return new DonateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder0, int position) {
        if (glideListener == null) {
            glideListener = new ImageGlideUrlView.GlideRequestListener() {
                com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions transformation;

                @Override
                public void onRequestCreated(ImageGlideUrlView imageView, com.bumptech.glide.RequestBuilder<Drawable> builder) {
                    // The cross-fade is applied to the first request only, then the listener detaches itself
                    imageView.setGlideRequestListener(null);
                    // Built once; the fade lasts half the default duration of a new ValueAnimator,
                    // so a 300 ms default gives 150 ms.
                    if (transformation == null) {
                        transformation = com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(
                                new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder((int) new ValueAnimator().getDuration() / 2)
                                        .setCrossFadeEnabled(true)
                                        .build());
                    }
                    builder.transition(transformation);
                }
            };
        }
        final DonateViewHolder viewHolder = (DonateViewHolder) viewHolder0;
        // Re-attached on every bind because the listener removes itself from the view after one
        // request.
        viewHolder.imageView.setGlideRequestListener(glideListener);
        viewHolder.bind(items.get(position));
        // The lambda keeps the position from bind time, and onItemClicked uses it to index the
        // items.
        viewHolder0.itemView.setOnClickListener(v -> this.onItemClicked(position, viewHolder0, v));
    }

    /**
     * Copies the listener to a local first, so one null check covers the call.
     */
    private void onItemClicked(int position, RecyclerView.ViewHolder viewHolder, View view) {
        OnDonateSelectedListener listener = donateListener;
        if (listener!=null) {
            DonateItem item = items.get(position);
            listener.onDonateSelected(item.donate, item.label, viewHolder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Given the chosen donate, its label and the tapped row view.
     */
    public interface OnDonateSelectedListener {
        void onDonateSelected(Donate donate, String label, View itemViewSelectedDonation);
    }

    /**
     * Looks its two views up by id once and reuses them for every bind.
     */
    private static final class DonateViewHolder extends RecyclerView.ViewHolder {

        final TextView amountView;
        final ImageGlideUrlView imageView;

        DonateViewHolder(View itemView) {
            super(itemView);

            amountView = itemView.findViewById(R.id.amount);
            imageView = itemView.findViewById(R.id.image);
        }

        void bind(DonateItem item) {
            Donate donate = item.donate;
            imageView.setUrl(donate.imageUrl);
            Resources res = itemView.getResources();
            String fmt = res.getString(R.string.donation_amount_fmt);
            // The amount goes into the format as a decimal string, so 50 becomes "50" inside
            // donation_amount_fmt.
            amountView.setText(String.format(fmt, Integer.toString(donate.amount)));
            if (donate.textColor != null) {
                amountView.setTextColor(donate.textColor);
            } else {
                // Holders are recycled, so without this default of opaque white a row would keep a
                // previous donate's text colour.
                amountView.setTextColor(0xFFFFFFFF);
            }
            if (donate.backgroundColor != null) {
                amountView.getBackground().setColorFilter(donate.backgroundColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                // Clearing matters for the same reason: a reused row would otherwise keep an
                // earlier donate's tint, which SRC_ATOP puts over the background.
                amountView.getBackground().clearColorFilter();
            }
        }
    }

    /**
     * Parcels the donate and then the label; the Parcel constructor must read them in that same
     * order.
     */
    private static final class DonateItem implements Parcelable {

        public static final Creator<DonateItem> CREATOR = new Creator<DonateItem>() {
            @Override
            public DonateItem createFromParcel(Parcel in) {
                return new DonateItem(in);
            }

            @Override
            public DonateItem[] newArray(int size) {
                return new DonateItem[size];
            }
        };

        final Donate donate;
        final String label;

        DonateItem(Pair<Donate, String> p) {
            this.label = p.second;
            this.donate = p.first;
        }

        DonateItem(Parcel in) {
            donate = in.readParcelable(Donate.class.getClassLoader());
            label = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(donate, flags);
            dest.writeString(label);
        }

    }

}
