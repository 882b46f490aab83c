/*
 * A full-size error row built on SmartEmptyViewAnimated, showing a view type and a button wired to
 * a click listener. Its stable id comes from hashing nameForId, and all instances share FACTORY
 * and so one view type.
 */
package ru.ok.streamer.paging.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class ErrorItem extends ItemsAdapter.Item {
    public static final Factory FACTORY = new Factory();

    /**
     * Public and mutable so callers can change the shown type before the row is bound.
     */
    public SmartEmptyViewAnimated.ViewType type;
    final View.OnClickListener clickListener;

    public ErrorItem(SmartEmptyViewAnimated.ViewType type, View.OnClickListener clickListener, String nameForId) {
        super(FACTORY, nameForId.hashCode());
        this.type = type;
        this.clickListener = clickListener;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, ItemsAdapter adapter, int position) {
        // The cast holds because FACTORY builds exactly this view type for these rows.
        final SmartEmptyViewAnimated emptyView = (SmartEmptyViewAnimated) holder.itemView;
        // The view is put in its loaded state so the error type and button are shown.
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        emptyView.setType(type);
        emptyView.setButtonClickListener(clickListener);
    }

    public static class Factory extends ItemsAdapter.ItemFactory {
        @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            final SmartEmptyViewAnimated emptyView = new SmartEmptyViewAnimated(parent.getContext(), null);
            // Matching the parent in both directions lets the error fill the whole list.
            final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
            );

            emptyView.setLayoutParams(lp);
            return new ItemViewHolder(emptyView);
        }
    }
}
