/*
 * A RecyclerView adapter base in which every row is a ChannelViewHolder inflated from the same
 * layout, with the adapter itself as the click listener. Subclasses choose which item sits at a
 * position and call bindUser or bindGroup, which pair the model with its subscription state looked
 * up by uid in the shared states map.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.live.R;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.streamer.ui.channels.ChannelViewHolder;

public abstract class SearchAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    protected final LayoutInflater inflater;
    protected final Resources resources;
    /**
     * Channel states keyed by owner uid; a uid with no entry passes null state into GroupItem or
     * StreamerGroup.
     */
    protected final Map<String, Channel2> states = new HashMap<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public SearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    /**
     * viewType is ignored, so every position gets the same user-row layout.
     */
    public final ChannelViewHolder createItemHolder(final ViewGroup parent, int viewType) {

        return new ChannelViewHolder(inflater.inflate(R.layout.item_search_user, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ChannelViewHolder instances.
        bindViewHolder((ChannelViewHolder) holder, position);
    }

    public abstract void bindViewHolder(ChannelViewHolder holder, int position);

    protected final void bindGroup(SimpleUser group, ChannelViewHolder holder) {

        ChannelViewHolder.bindChannel(resources, holder, new GroupItem(group, states.get(group.uid)));
    }

    protected final void bindUser(User user, ChannelViewHolder holder) {

        ChannelViewHolder.bindChannelInfo(resources, holder, new StreamerGroup(user, states.get(user.uid)));
    }
}
