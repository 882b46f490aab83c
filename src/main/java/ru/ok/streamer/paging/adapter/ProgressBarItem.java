/*
 * A loading spinner row inflated from a shared layout, with a height set on each bind. All
 * spinners share FACTORY and thus one view type, so a recycled view may come from a spinner of
 * another height, and bind always rewrites the height. The stable id hashes the height and the
 * forward flag.
 */
package ru.ok.streamer.paging.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import common.ui.R;

public class ProgressBarItem extends ItemsAdapter.Item {
    public static final Factory FACTORY = new Factory();
    final int height;

    public ProgressBarItem(int height, boolean forward) {
        super(FACTORY, ("ru.ok.streamer.ui.list.ProgressBarItem " + height + " " + forward).hashCode());
        this.height = height;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, ItemsAdapter adapter, int position) {
        holder.itemView.getLayoutParams().height = height;
    }

    public static class Factory extends ItemsAdapter.ItemFactory {
        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            return new ItemViewHolder(view);
        }
    }
}
