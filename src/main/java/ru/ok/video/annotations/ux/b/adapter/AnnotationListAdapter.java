/*
 * Binds the items of an AnnotationList into a RecyclerView, creating one AnnotationItemView per
 * holder from a factory and handing each item to its view by position. setListener only stores the
 * listener and callback. They are copied into a view when that view is created, so views created
 * before setListener keep the earlier values, possibly null. Both getItemCount and
 * onBindViewHolder read items.getItems() on every call, so positions always index the current
 * contents of that list.
 */
package ru.ok.video.annotations.ux.b.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.item.AnnotationItem;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.lists.AnnotationListView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;

public class AnnotationListAdapter<ItemType extends Parcelable & AnnotationItem, ListType extends AnnotationList<ItemType>,
        ListenerType> extends RecyclerView.Adapter<AnnotationListAdapter.AnnotationViewHolder<ItemType, ListType, ListenerType>> {

    /**
     * Called once per new holder in onCreateViewHolder, so each holder gets its own view instance.
     */
    private final Factory<? extends AnnotationItemView<ItemType, ListType, ListenerType>> viewFactory;
    private final AnnotationList<ItemType> items;
    private ListenerType listener;
    private AnnotationListView<ItemType, ListType, ListenerType> callback;

    /**
     * Keeps the typed item view so that bind can forward an item to setItem without a cast.
     */
    public static class AnnotationViewHolder<
            ItemType extends Parcelable & AnnotationItem,
            ListType extends AnnotationList<ItemType>, ListenerType
            >
            extends RecyclerView.ViewHolder {

        private final AnnotationItemView<ItemType, ListType, ListenerType> view;

        public AnnotationViewHolder(AnnotationItemView<ItemType, ListType, ListenerType> itemView) {
            super(itemView);
            this.view = itemView;
        }

        public void bind(ItemType item) {
            view.setItem(item);
        }
    }

    public AnnotationListAdapter(
            Factory<? extends AnnotationItemView<ItemType, ListType, ListenerType>> viewFactory,
            AnnotationList<ItemType> items
    ) {
        this.viewFactory = viewFactory;
        this.items = items;
    }

    public void setListener(
            ListenerType listener,
            AnnotationListView<ItemType, ListType, ListenerType> callback
    ) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(AnnotationViewHolder<ItemType, ListType, ListenerType> holder, int position) {
        // The position is an index into items.getItems() and must be below getItemCount, which
        // reads the same list.
        holder.bind(items.getItems().get(position));
    }

    @Override
    public AnnotationViewHolder<ItemType, ListType, ListenerType> onCreateViewHolder(ViewGroup parent, int viewType) {
        AnnotationItemView<ItemType, ListType, ListenerType> view = viewFactory.create();
        // The adapter's list goes in as the view's style argument. The listener is read through
        // the overridable getListener rather than from the field directly.
        view.setListeners(getListener(), callback, items);

        return new AnnotationViewHolder<>(view);
    }

    /**
     * A subclass can override this to give newly created views a different listener from the one
     * passed to setListener.
     */
    protected ListenerType getListener() {
        return listener;
    }

    @Override
    public int getItemCount() {
        return items.getItems().size();
    }
}
