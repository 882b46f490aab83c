/*
 * Backs a compact donations list with an optional top-status row at index 0 and at most three gift
 * rows below it. Extra gifts wait in a pending queue capped at 100. When a gift row is removed
 * through its holder, a handler message brings the newest pending gift into the list. Row clicks
 * are passed to every registered AdapterListener. Row ids are stable and come from the gift hash,
 * or a fixed value for the top row.
 */
package ru.ok.streamer.ui.donation;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ok.live.R;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.donate.Donate;

public final class DonationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built with the current thread's Looper, so the adapter must be created on a Looper thread,
     * and pending gifts are promoted on that thread.
     */
    private final Handler handler;
    private final DecimalFormat decimalFormat;

    /**
     * As a set it ignores duplicate listeners, and it allows listeners to be iterated while others
     * are added.
     */
    private final CopyOnWriteArraySet<AdapterListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Holds up to 100 gifts, dropping the oldest when full. processPendingGift takes from the end,
     * so the newest waiting gift is shown first.
     */
    private final LinkedList<Donate> pendingGifts = new LinkedList<>();
    private final ArrayList<AdapterItem> items = new ArrayList<>();

    public interface AdapterListener {
        void onGiftSelected(Donate gift);

        void onTopSelected(DonateStatus status);

        void onGiftActionRequested(Donate gift);

        void onTopActionRequested(DonateStatus status);
    }

    public DonationsAdapter(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
        handler = new Handler(this::handleMessage);
        setHasStableIds(true);
    }

    private boolean handleMessage(Message message) {
        processPendingGift(message);
        return true;
    }

    /**
     * Also removes any queued promotion message, so no pending gift is added after the clear.
     */
    public void clear() {
        listeners.clear();
        pendingGifts.clear();
        items.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void addListener(@Nullable AdapterListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Pending gifts count too, so the adapter is not empty while gifts are still queued, even with
     * no rows shown.
     */
    public boolean isEmpty() {
        return items.isEmpty() && pendingGifts.isEmpty();
    }

    /**
     * Duplicates found by equals among the shown rows or the pending queue are dropped without any
     * top update. A new row goes just below the top row, or at 0 when there is none, so the newest
     * gift is listed first. Example: a top row plus three gifts gives a non-top count of 3, so the
     * gift is queued.
     */
    public void addGift(Donate gift) {
        int position;
        if (getNonTopCount() < 3) {
            for (AdapterItem value : items) {
                if (gift.equals(value.gift)) {
                    return;
                }
            }
            position = getTopGift() == null ? 0 : 1;
            items.add(position, new AdapterItem(gift));
            notifyItemRangeInserted(position, 1);
        } else {
            for (Donate donate : pendingGifts) {
                if (gift.equals(donate)) {
                    return;
                }
            }
            if (pendingGifts.size() == 100) {
                pendingGifts.removeFirst();
            }
            pendingGifts.add(gift);
        }
        // The top row is updated for both shown and queued gifts whose status has any tops.
        if (!gift.status.tops.isEmpty()) {
            updateTopGift(gift.status);
        }
    }

    /**
     * An empty tops list removes the top row if there is one; otherwise the top row is inserted or
     * replaced. Listeners are told on every call, including removals.
     */
    public void updateTopGift(DonateStatus topGift) {
        if (topGift.tops.isEmpty()) {
            if (getTopGift() != null) {
                items.remove(0);
                notifyItemRangeRemoved(0, 1);
            }
        } else {
            if (getTopGift() == null) {
                items.add(0, new AdapterItem(topGift));
                notifyItemRangeInserted(0, 1);
            } else {
                items.set(0, new AdapterItem(topGift));
            }
        }
        for (AdapterListener listener : listeners) {
            listener.onTopSelected(topGift);
        }
    }

    /**
     * Gift rows hold a null top, so a gift at index 0 also gives null.
     */
    @Nullable
    public DonateStatus getTopGift() {
        if (!items.isEmpty()) {
            AdapterItem item = items.get(0);
            return item.top;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the gift's hashCode widened to long, or Integer.MIN_VALUE for the top row.
        AdapterItem item = items.get(position);
        return item.getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        AdapterItem item = items.get(position);
        return item.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are resource ids supplied by AdapterItem; any other value throws.
        switch (viewType) {
            case R.id.view_type_donation_message:
                View giftView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compact_donation, parent, false);
                return new DonationViewHolder(giftView, decimalFormat,
                        this::onGiftViewClicked,
                        this::onGiftOwnerClicked,
                        this::removeGift);
            case R.id.view_type_donation_top:
                View topView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compact_donation_top, parent, false);
                return new TopViewHolder(topView, this::onTopViewClicked);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterItem item = items.get(position);
        switch (item.getViewType()) {
            case R.id.view_type_donation_message:
                ((DonationViewHolder) holder).bind(item.gift);
                break;
            case R.id.view_type_donation_top:
                ((TopViewHolder) holder).bind(item.top);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reads the gift stored under tag_owner on the clicked view. With no tag, nothing is sent.
     */
    private void onGiftOwnerClicked(View view) {
        Donate gift = (Donate) view.getTag(R.id.tag_owner);
        if (gift != null) {
            for (AdapterListener listener : listeners) {
                listener.onGiftSelected(gift);
            }
        }
    }

    private void onGiftViewClicked(View view) {
        Donate message = (Donate) view.getTag();
        if (message != null) {
            for (AdapterListener listener : listeners) {
                listener.onGiftActionRequested(message);
            }
        }
    }

    /**
     * The tag is the status stored by TopViewHolder.bind.
     */
    private void onTopViewClicked(View view) {
        DonateStatus top = (DonateStatus) view.getTag();
        if (top != null) {
            for (AdapterListener listener : listeners) {
                listener.onTopActionRequested(top);
            }
        }
    }

    /**
     * Linear search by equals; reaching the end of the list means not found, and nothing happens.
     */
    private void removeGift(Donate gift) {
        int index;
        for (index = 0; index < items.size(); index++) {
            AdapterItem item = items.get(index);
            if (gift.equals(item.gift)) {
                break;
            }
        }
        index = index == items.size() ? -1 : index;

        if (index != -1) {
            // A freed slot pulls the next pending gift in through the handler.
            if (!pendingGifts.isEmpty()) {
                // At most one promotion message is queued at a time. It runs after this removal
                // has finished, so addGift sees the freed slot.
                if (!handler.hasMessages(0)) {
                    handler.obtainMessage(0).sendToTarget();
                }
            }
            items.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
    }

    private int getNonTopCount() {
        return items.size() - (getTopGift() != null ? 1 : 0);
    }

    /**
     * Only message 0 is handled. If the slots are full again by then, addGift puts the gift back
     * at the end of the queue.
     */
    private void processPendingGift(Message message) {
        if (message.what == 0 && !pendingGifts.isEmpty()) {
            Donate gift = pendingGifts.removeLast();
            addGift(gift);
        }
    }

    /**
     * Exactly one of gift and top is non-null, and that choice sets both the view type and the id.
     */
    private static final class AdapterItem {
        final Donate gift;
        final DonateStatus top;

        AdapterItem(@NonNull Donate message) {
            gift = message;
            top = null;
        }

        AdapterItem(@NonNull DonateStatus changedTopGift) {
            top = changedTopGift;
            gift = null;
        }

        int getViewType() {
            return gift != null ? R.id.view_type_donation_message : R.id.view_type_donation_top;
        }

        int getItemId() {
            return gift != null ? gift.hashCode() : Integer.MIN_VALUE;
        }
    }

    /**
     * Tints its background gray once at creation; bind only stores the status as the tag that
     * onTopViewClicked reads.
     */
    private static final class TopViewHolder extends RecyclerView.ViewHolder {

        TopViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            Drawable drawable = itemView.getBackground();
            drawable.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.gray_99), PorterDuff.Mode.SRC_ATOP);
            itemView.setOnClickListener(onClickListener);
        }

        void bind(DonateStatus value) {
            itemView.setTag(value);
        }
    }
}
