/*
 * Holds the subscriptions list state and runs loads and toggles on the io scheduler, publishing
 * results on the main scheduler. refresh and loadMore share one paging path, where a flag LiveData
 * marks which kind of load is running. A busy check keeps at most one page load running at a time.
 * Loaded pages are appended to the stored list, or start a new list on refresh. Toggle results are
 * published as (old, new) pairs so the view can swap a single row. All subscriptions are handed to
 * addDisposable.
 */
package ru.ok.streamer.ui.profile.view;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.utils.Event;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.list.DisposableViewModel;
import ru.ok.streamer.list.LoadException;
import ru.ok.streamer.list.SchedulerProvider;
import ru.ok.streamer.ui.profile.repository.ChannelToggle;
import ru.ok.streamer.ui.profile.repository.SubscriptionsPageLoader;

public class SubscriptionsViewModelImpl extends DisposableViewModel
        implements SubscriptionsViewModel {

    private final MutableLiveData<androidx.core.util.Pair<FeedItem, FeedItem>> updatedChannels = new MutableLiveData<>();
    /**
     * Both flags start as false rather than null, because isBusy unboxes their values directly.
     */
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> loadingMore = new MutableLiveData<>(false);
    private final MutableLiveData<androidx.core.util.Pair<List<FeedItem>, Boolean>> items = new MutableLiveData<>();
    private final MutableLiveData<Event<LoadError>> errors = new MutableLiveData<>();

    private final ChannelToggle channelToggle;
    private final SubscriptionsPageLoader pageLoader;
    private final SchedulerProvider schedulers;

    public SubscriptionsViewModelImpl(
            ChannelToggle channelToggle,
            SubscriptionsPageLoader pageLoader,
            SchedulerProvider schedulers) {
        this.channelToggle = channelToggle;
        this.schedulers = schedulers;

        this.pageLoader = pageLoader;
    }

    @Override
    public LiveData<androidx.core.util.Pair<FeedItem, FeedItem>> getUpdatedChannels() {
        return updatedChannels;
    }

    @Override
    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    @Override
    public LiveData<Boolean> getLoadingMore() {
        return loadingMore;
    }

    @Override
    public LiveData<Event<LoadError>> getErrors() {
        return errors;
    }

    @Override
    public LiveData<androidx.core.util.Pair<List<FeedItem>, Boolean>> getItems() {
        return items;
    }

    @Override
    public void toggleUser(StreamerGroup user) {
        // A failed toggle is only logged and sends nothing to errors. This includes the
        // LoadException that ChannelToggler raises when the server reports no success.
        addDisposable(channelToggle.convert(user)
                .subscribeOn(schedulers.ioScheduler())
                .observeOn(schedulers.mainScheduler())
                .subscribe(channel -> onUserToggled(user, channel),
                        SubscriptionsViewModelImpl::logUserToggleError));
    }

    private void onUserToggled(StreamerGroup user, FeedItem channel) throws Exception {
        // The first element is the item as it was clicked, which the adapter finds by equality.
        // The second is the toggled copy.
        updatedChannels.setValue(new androidx.core.util.Pair<>(user, channel));
    }

    private static void logUserToggleError(Throwable error) throws Exception {
        DebugLog.error(error);
    }

    @Override
    public void toggleGroup(GroupItem group) {
        addDisposable(channelToggle.convert(group)
                .subscribeOn(schedulers.ioScheduler())
                .observeOn(schedulers.mainScheduler())
                .subscribe(channel -> onGroupToggled(group, channel),
                        SubscriptionsViewModelImpl::logGroupToggleError));
    }

    private void onGroupToggled(GroupItem group, FeedItem channel) throws Exception {
        updatedChannels.setValue(new androidx.core.util.Pair<>(group, channel));
    }

    private static void logGroupToggleError(Throwable error) throws Exception {
        DebugLog.error(error);
    }

    @Override
    public void loadMore() {
        // A load-more request is dropped while a refresh or another load-more is in flight. This
        // stops two pages from landing with the same cursor.
        if (isBusy()) {
            return;
        }

        loadingMore.setValue(true);
        addDisposable(loadPage(loadingMore, false));
    }

    @Override
    public void refresh() {
        if (isBusy()) {
            return;
        }

        refreshing.setValue(true);
        addDisposable(loadPage(refreshing, true));
    }

    @Override
    public void reload() {
        refresh();
    }

    /**
     * doFinally clears the flag on success, error or disposal, so isBusy cannot stay true after a
     * failed load.
     */
    private io.reactivex.disposables.Disposable loadPage(final MutableLiveData<Boolean> flag, final boolean refresh) {
        return ((Single<Pair<List<FeedItem>, Boolean>>) pageLoader.convert(refresh))
                .subscribeOn(schedulers.ioScheduler())
                .observeOn(schedulers.mainScheduler())
                .doFinally(() -> resetLoading(flag))
                .subscribe(pair -> onPageLoaded(refresh, pair),
                        this::onLoadError);
    }

    private static void resetLoading(MutableLiveData flag) throws Exception {
        flag.setValue(false);
    }

    // Appends the page to the current list unless a refresh starts a new one
    private void onPageLoaded(boolean refresh, Pair pair) throws Exception {
        List<FeedItem> feedItems;

        androidx.core.util.Pair<List<FeedItem>, Boolean> current = this.items.getValue();
        // Refresh or a first load starts a new list. Otherwise the page is added to the existing
        // list instance. For example, 20 stored items plus a page of 10 give 30, and the has-more
        // flag comes from the new page.
        if (current == null || refresh) {
            feedItems = new ArrayList<>();
        } else {
            feedItems = current.first;
        }

        feedItems.addAll((List<FeedItem>) pair.first);
        this.items.setValue(new androidx.core.util.Pair<>(feedItems, (Boolean) pair.second));
    }

    private void onLoadError(Throwable t) throws Exception {
        DebugLog.error(t);

        // Only a LoadException with a non-null error reaches the UI. Other failures, such as
        // ChannelToggler's bare LoadException or unexpected runtime errors, are only logged.
        if (t instanceof LoadException) {
            LoadException exception = (LoadException) t;
            LoadError error = exception.error;
            if (error != null) {
                errors.setValue(new Event<>(error));
            }
        }
    }

    private boolean isBusy() {
        // This unboxes both flags, which relies on their non-null initial values and on
        // resetLoading only ever setting false.
        return refreshing.getValue() || loadingMore.getValue();
    }

}
