/*
 * Declares the view model that the fragment observes: LiveData for item updates, refresh and
 * load-more flags, the accumulated list with a has-more flag, and one-shot errors, plus the toggle
 * and paging commands.
 */
package ru.ok.streamer.ui.profile.view;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.utils.Event;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;

public interface SubscriptionsViewModel {

    LiveData<Pair<FeedItem, FeedItem>> getUpdatedChannels();

    LiveData<Boolean> getRefreshing();

    LiveData<Boolean> getLoadingMore();

    LiveData<Pair<List<FeedItem>, Boolean>> getItems();

    LiveData<Event<LoadError>> getErrors();

    void toggleUser(StreamerGroup user);

    void toggleGroup(GroupItem group);

    void reload();

    void loadMore();

    void refresh();
}
