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
import ru.ok.model.owners.Group;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.model.video.channels.GroupLikeItem;
import ru.ok.model.video.channels.UserLikeItem;
import ru.ok.streamer.ui.items.SearchItemViewHolder;

/**
 * Shared base for user and group result lists. It uses one item layout, and a relations map keyed
 * by owner id drives each row's subscription state.
 */
public abstract class BaseSearchAdapter extends RecyclerView.Adapter<SearchItemViewHolder> implements View.OnClickListener {
    protected final LayoutInflater inflater;
    /**
     * Keyed by user or group id. A row with no entry is bound with null channel info.
     */
    protected final Map<String, Channel2> relations = new HashMap<>();
    protected final Resources resources;

    public BaseSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public SearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }


    /**
     * Every view type uses the user item layout, and this adapter is the click listener for each
     * row.
     */
    public final SearchItemViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.item_search_user, parent, false);
        return new SearchItemViewHolder(layout, this);
    }

    protected final void bindGroup(final Group group, SearchItemViewHolder holder) {
        Channel2 info = relations.get(group.id);
        SearchItemViewHolder.bind(resources, holder, new GroupLikeItem(group, info));
    }

    protected final void bindUser(final User user, SearchItemViewHolder holder) {
        Channel2 info = relations.get(user.id);
        SearchItemViewHolder.bind(resources, holder, new UserLikeItem(user, info));
    }
}
