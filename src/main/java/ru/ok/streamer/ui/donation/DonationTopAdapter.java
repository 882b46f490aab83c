/*
 * Adapts a list of DonationTopLoader.TopItem entries for a RecyclerView. setItems copies the given
 * list into the adapter's own and redraws every row. Each row is a DonationTopViewHolder built
 * with the shared number formats and this adapter as its click listener. onClick passes a clicked
 * row's TopItem tag to ItemClickListener, and item ids come from each item's uid hash.
 */
package ru.ok.streamer.ui.donation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;

public final class DonationTopAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private final List<DonationTopLoader.TopItem> items;
	private final ItemClickListener listener;
	private final NumberFormat nf;
	private final DecimalFormat decimalFormat;

	public interface ItemClickListener {
		void onItemClick(DonationTopLoader.TopItem item);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindTopViewHolder((DonationTopViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createTopViewHolder(parent, viewType);
	}

	public DonationTopAdapter(ItemClickListener listener, NumberFormat nf, DecimalFormat decimalFormat) {
		this.items = new ArrayList<>();
		this.listener = listener;
		this.nf = nf;
		this.decimalFormat = decimalFormat;
		setHasStableIds(true);
	}

	public DonationTopViewHolder createTopViewHolder(ViewGroup parent, int viewType) {
		return new DonationTopViewHolder(LayoutInflater.from(
				parent.getContext()).inflate(R.layout.item_donation_top, parent, false), nf, decimalFormat, this);
	}

	public void bindTopViewHolder(DonationTopViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Copies rather than keeps the list, so later changes to the caller's list need another call;
	 * null empties the adapter.
	 */
	public void setItems(List<DonationTopLoader.TopItem> items) {
		this.items.clear();
		if (items != null) this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with a TopItem are reported, and nothing is reported without a
		// listener.
		if (listener != null && v.getTag() instanceof DonationTopLoader.TopItem) {
			listener.onItemClick((DonationTopLoader.TopItem) v.getTag());
		}
	}

	@Override
	public long getItemId(int position) {
		// Stable ids use the hash of uid, so two uids with the same hash share an id.
		return items.get(position).uid.hashCode();
	}
}
