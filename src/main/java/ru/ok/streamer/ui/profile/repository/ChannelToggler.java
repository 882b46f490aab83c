/*
 * Flips the current account's subscription to a channel owner and emits an updated copy of the
 * feed item. convert picks unsubscribe or subscribe from the item's current flag. On a true result
 * it logs the analytics event and builds a new item with the flag inverted and the count moved by
 * one. On a false result the Single fails with LoadException. Only StreamerGroup (user owners) and
 * GroupItem (group owners) are supported; any other item type yields an error Single.
 */
package ru.ok.streamer.ui.profile.repository;

import io.reactivex.Single;

import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.list.LoadException;
import ru.ok.streamer.stats.SubscriptionStats;

public class ChannelToggler implements ChannelToggle {

    private final SubscriptionsSource source;

    public ChannelToggler(SubscriptionsSource source) {
        this.source = source;
    }

    @Override
    public Single<FeedItem> convert(FeedItem item) {
        // A StreamerGroup counts as a user owner, and a GroupItem as a group owner.
        boolean isUser = item instanceof StreamerGroup;
        if (isUser || item instanceof GroupItem) {
            boolean subscribed = item.channel.subscribed;
            String id = (isUser) ? ((StreamerGroup) item).getUser().uid : ((GroupItem) item).getGroup().uid;
            // The item's current state picks the call. An item already subscribed is unsubscribed,
            // and any other item is subscribed.
            return (subscribed ? source.unsubscribe(isUser, id) : source.subscribe(isUser, id))
                    .map((io.reactivex.functions.Function<Boolean, FeedItem>) result -> applyResult(isUser, subscribed, item, result));

        }
        return Single.error(new IllegalArgumentException("Unsupported channel type" + item.getClass().getCanonicalName()));
    }

    /**
     * If the server reports failure, the Single errors with a LoadException that has no LoadError.
     * The view model only logs that case.
     */
    private FeedItem applyResult(boolean isUser, boolean subscribed, FeedItem item, Boolean result) throws Exception {
        if (result) {
            notifyAnalytics(isUser, subscribed, item);
            return copyWithToggled(item, isUser, subscribed);
        }
        throw new LoadException();
    }

    /**
     * User events are keyed by the channel id, while group events are keyed by the group's uid.
     */
    private void notifyAnalytics(boolean isUser, boolean subscribed, FeedItem item) {
        if (!subscribed) {
            if (isUser) {
                SubscriptionStats.logSubscribeUser(item.channel.id);
            } else {
                SubscriptionStats.logSubscribeChannel(((GroupItem) item).getGroup().uid);
            }
        } else {
            if (isUser) {
                SubscriptionStats.logUnsubscribeUser(item.channel.id);
            } else {
                SubscriptionStats.logUnsubscribeChannel(((GroupItem) item).getGroup().uid);
            }
        }
    }

    // Flips the subscription flag and adjusts the subscriber count accordingly
    private FeedItem copyWithToggled(FeedItem item, boolean isUser, boolean subscribed) {
        // For example, an item with subscribed=true and 10 subscribers becomes subscribed=false
        // with 9. The original item is left unchanged, so the adapter can still find it by
        // equality when it replaces it.
        int subscribers = item.channel.subscribersCount;
        if (subscribed) {
            subscribers--;
        } else {
            subscribers++;
        }

        if (isUser) {
            return new StreamerGroup(((StreamerGroup) item).getUser(), new Channel2(item.channel, subscribers, !subscribed));
        } else {
            return new GroupItem(((GroupItem) item).getGroup(), new Channel2(item.channel, subscribers, !subscribed));
        }
    }
}
