/*
 * A header or footer row that reports a failed page load and runs the given listener when the
 * whole row is tapped. Its id hashes a string that includes the forward flag, so forward and
 * backward rows get distinct stable ids. Each instance builds its own Factory and thus gets its
 * own view type id.
 */
package ru.ok.streamer.paging.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import common.ui.R;

public class ErrorFooterItem extends ItemsAdapter.Item {
    final View.OnClickListener clickListener;

    public ErrorFooterItem(View.OnClickListener clickListener, boolean forward) {
        super(new Factory(), ("FooterErrorItem"+forward).hashCode());
        this.clickListener = clickListener;
    }

    @Override public void bind(RecyclerView.ViewHolder holder, ItemsAdapter adapter, int position) {
        holder.itemView.setOnClickListener(clickListener);
    }

    public static class Factory extends ItemsAdapter.ItemFactory {
        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error_footer, parent, false);
            return new ItemViewHolder(view);
        }
    }
}
