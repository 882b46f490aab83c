/*
 * Shared base for the user and group search result lists. Every row is inflated from one
 * search-item layout into a ChannelViewHolder, with the adapter itself as its click listener.
 * Subclasses fill the relations map by uid, so the bind helpers can pair each user or group with
 * its channel info before handing it to ChannelViewHolder.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.content.res.Resources;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import ru.ok.live.R;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.ui.channels.ChannelViewHolder;

public abstract class BaseSearchAdapter extends RecyclerView.Adapter<ChannelViewHolder> implements View.OnClickListener {
    protected final LayoutInflater inflater;
    /**
     * Channel info keyed by user or group uid. Subclasses replace its contents with each new data
     * set, and a missing key gives null info for the bound item.
     */
    protected final Map<String, Channel2> relations = new HashMap<>();
    protected final Resources resources;

    public BaseSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }


    public final ChannelViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.item_search_user, parent, false);
        return new ChannelViewHolder(layout, this);
    }

    protected final void bindGroup(final SimpleUser group, ChannelViewHolder holder) {
        Channel2 info = relations.get(group.uid);
        ChannelViewHolder.bindChannel(resources, holder, new GroupItem(group, info));
    }

    protected final void bindUser(final User user, ChannelViewHolder holder) {
        Channel2 info = relations.get(user.uid);
        ChannelViewHolder.bindChannelInfo(resources, holder, new StreamerGroup(user, info));
    }
}
