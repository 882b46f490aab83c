/*
 * A RecyclerView adapter over a list of mixed Item objects, each bringing its own ItemFactory and
 * stable id. A row's view type is its factory's id, and onCreateViewHolder looks that id up among
 * the registered factories, so each factory must be registered before its items are shown. The
 * mutators update the list, keep each item's attached flag and send the matching change
 * notifications. The adapter also holds a typed extras map that items can read in bind.
 */
package ru.ok.streamer.paging.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<Item> items = new ArrayList<>();
    final Map<Integer, ItemFactory> factories = new HashMap<>();
    final Map<ExtraKey, Object> extras = new HashMap<>();

    public ItemsAdapter() {
        // Stable ids come from Item.itemId, so ids in the list should not repeat.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return factories.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        items.get(position).bind(holder, this, position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).factory.id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void registerFactory(ItemFactory factory) {
        factories.put(factory.id, factory);
    }

    public void appendItem(Item item) {
        int i = items.size();
        items.add(item);
        item.attached = true;
        notifyItemInserted(i);
    }

    public void prependItem(Item item) {
        int i = 0;
        items.add(i, item);
        item.attached = true;
        notifyItemInserted(i);
    }

    /**
     * Removes the first element equal to item; an absent item is ignored.
     */
    public void removeItem(Item item) {
        int i = items.indexOf(item);
        if(i == -1) return;
        items.remove(i);
        item.attached = false;
        notifyItemRemoved(i);
    }

    /**
     * Leaves the attached flags of the old and new item as they were.
     */
    public void setItem(int i, Item item) {
        items.set(i, item);
        notifyItemChanged(i);
    }

    /**
     * Like setItem, this leaves the removed item's attached flag unchanged.
     */
    public void removeItemAt(int i) {
        items.remove(i);
        notifyItemRemoved(i);
    }

    public void clearItems() {
        // The count is read before clearing so the whole removed range is reported.
        int count = items.size();
        for(Item i : items) i.attached = false;
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void insertItems(List<? extends Item> items, int pos) {
        this.items.addAll(pos, items);
        for (int j = 0; j < items.size(); j++) {
            items.get(j).attached = true;
        }
        notifyItemRangeInserted(pos, items.size());
    }

    /**
     * Same as insertItems, but asks for a full rebind instead of a range notification.
     */
    public void insertItemsAndRefresh(List<? extends Item> items, int pos) {
        this.items.addAll(pos, items);
        for (int j = 0; j < items.size(); j++) {
            items.get(j).attached = true;
        }
        notifyDataSetChanged();
    }

    public void replaceItems(List<? extends Item> items) {
        // Skips the refresh when the contents are element-wise equal; attached flags are not
        // changed here.
        if(this.items.equals(items)) return;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static class Item {
        /**
         * True while the item is in an adapter list; status rows check it so they are not added
         * twice.
         */
        public boolean attached = false;
        public final ItemFactory factory;
        public final long itemId;

        public Item(ItemFactory factory, long itemId) {
            this.factory = factory;
            this.itemId = itemId;
        }

        public void bind(RecyclerView.ViewHolder holder, ItemsAdapter adapter, int position) {
            //nothing by default
        }
    }

    public static abstract class ItemFactory {
        /**
         * Shared counter giving each factory instance a distinct id, starting at 1, used as its
         * view type.
         */
        private static final AtomicInteger idGenerator = new AtomicInteger();

        public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        public final int id;

        public ItemFactory() {
            this.id = idGenerator.incrementAndGet();
        }
    }

    @Override public long getItemId(int position) {
        return items.get(position).itemId;
    }

    public <T> void putExtra(ExtraKey<T> key, T value) {
        extras.put(key, value);
    }

    public <T> T getExtra(ExtraKey<T> key) {
        return key.readFrom(extras);
    }
}
