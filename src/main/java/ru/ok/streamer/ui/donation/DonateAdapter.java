/*
 * Shows donation options in a RecyclerView, each pairing a Donate with the price string taken from
 * its billing SkuDetails. setItems flattens those pairs into parcelable DonateItem records, which
 * saveState and restoreState carry through a Bundle under the "donateItems" key, so a restored
 * list needs no SkuDetails. Binding fills an item_donate row with the amount, the colours and the
 * image, giving the image a cross-fade. A tap passes the bound product and its price to the
 * OnDonateClickListener.
 */
package ru.ok.streamer.ui.donation;

import android.animation.ValueAnimator;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.ArrayList;
import java.util.List;

import ru.ok.model.donate.Donate;
import app.core.util.ui.glide.GlideRequest;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class DonateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<DonateItem> items = new ArrayList<>();
    private OnDonateClickListener itemClickListener;
    private ImageGlideUrlView.GlideRequestListener glideListener;

    public void setItemClickListener(OnDonateClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces the whole list and redraws it; a null argument leaves it empty, and each pair's
     * second element is read for its price.
     */
    public void setItems(List<Pair<Donate, SkuDetails>> donates) {
        items.clear();
        if (donates != null) {
            for (Pair<Donate, SkuDetails> skuProduct : donates) {
                items.add(new DonateItem(skuProduct));
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Stores the item list itself, which is possible because DonateItem is Parcelable.
     */
    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("donateItems", items);
    }

    /**
     * Compares with Donate.equals and returns the first matching index, or -1 when none matches.
     */
    public int indexOfProduct(final Donate product) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).product.equals(product)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the current items first, so a Bundle without the key yields an empty adapter.
     */
    public void restoreState(Bundle inState) {
        items.clear();
        final ArrayList<DonateItem> donateItems = inState.getParcelableArrayList("donateItems");
        if (donateItems != null) {
            items.addAll(donateItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_donate, parent, false);
        return new DonateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Built lazily on the first bind and shared by every holder; the cross-fade options it
        // creates are cached inside it and reused.
        if (glideListener == null) {
            glideListener = new ImageGlideUrlView.GlideRequestListener() {
                DrawableTransitionOptions transition;
                @Override
                public void onRequestBuilt(ImageGlideUrlView imageView, GlideRequest<Drawable> request) {
                    // The listener removes itself, so only the first request built after each bind
                    // gets the cross-fade; the next bind sets it again.
                    imageView.setGlideRequestListener(null);
                    if (transition == null) {
                        // Half of ValueAnimator's default duration, which is 300 ms, gives a 150
                        // ms fade.
                        final DrawableCrossFadeFactory.Builder factory = new DrawableCrossFadeFactory.Builder(
                                (int) new ValueAnimator().getDuration() / 2);
                        factory.setCrossFadeEnabled(true);
                        transition = DrawableTransitionOptions.withCrossFade(factory.build());
                    }

                    request.transition(transition);
                }
            };
        }
        final DonateViewHolder viewHolder = (DonateViewHolder) holder;
        viewHolder.imageView.setGlideRequestListener(glideListener);
        viewHolder.bind(items.get(position));
        // The lambda keeps the position from bind time and reads the item from the list when the
        // tap happens.
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                final DonateItem item = items.get(position);
                itemClickListener.onItemClick(item.product, item.price, holder.itemView);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnDonateClickListener {
        /**
         * The second argument receives the item's price string from SkuDetails.
         */
        void onItemClick(Donate product, String iapProductId, View view);
    }

    private static final class DonateViewHolder extends RecyclerView.ViewHolder {

        final TextView amountView;
        final ImageGlideUrlView imageView;

        DonateViewHolder(View view) {
            super(view);
            amountView = view.findViewById(R.id.amount);
            imageView = view.findViewById(R.id.image);
        }

        void bind(DonateItem item) {
            final Donate product = item.product;
            imageView.setUrl(product.imageUrl);
            // The amount goes into the donation_amount_fmt resource as text.
            amountView.setText(String.format(itemView.getResources().getString(R.string.donation_amount_fmt), Integer.toString(product.amount)));
            if (product.textColor != null) {
                amountView.setTextColor(product.textColor);
            } else {
                // Falls back to opaque white when the product has no text colour.
                amountView.setTextColor(0xffffffff);
            }
            if (product.backgroundColor != null) {
                // Tints the amount's background with the product colour; the else branch clears
                // the filter so a recycled row does not keep an earlier product's tint.
                amountView.getBackground().setColorFilter(product.backgroundColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                amountView.getBackground().clearColorFilter();
            }
        }
    }

    /**
     * Holds only the product and its price string, which lets the list be written to a Parcel.
     */
    private static final class DonateItem implements Parcelable {
        final Donate product;
        final String price;

        DonateItem(Pair<Donate, SkuDetails> pair) {
            price = pair.second.getPrice();
            product = pair.first;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The product is written before the price, and the Parcel constructor must read them
            // in the same order.
            dest.writeParcelable(product, flags);
            dest.writeString(price);
        }

        DonateItem(Parcel in) {
            product = in.readParcelable(Donate.class.getClassLoader());
            price = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DonateItem> CREATOR =
                new Creator<DonateItem>() {

                    @Override
                    public DonateItem createFromParcel(Parcel in) {
                        return new DonateItem(in);
                    }

                    @Override
                    public DonateItem[] newArray(int size) {
                        return new DonateItem[size];
                    }
                };
    }
}
