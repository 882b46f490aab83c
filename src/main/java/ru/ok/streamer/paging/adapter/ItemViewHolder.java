/*
 * Concrete ViewHolder that only wraps a view, since RecyclerView.ViewHolder is abstract.
 */
package ru.ok.streamer.paging.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
