/*
 * Matches lines of the form key=value in a server list against subscribed keys and passes each
 * value to that key's listeners. The executor is wrapped by SerializingExecutors, and both the
 * subscription list and the current server list change only inside tasks submitted to it. A new
 * subscription first gets matches from the current list. Each later server list update notifies
 * every subscription about the lines of the merged list.
 */
package one.transport.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import one.transport.collect.ListUtils;
import one.transport.c.m.e.Strings;

// A helper class that delivers listener notifications through a serializing executor
final class ListenerRegistry {

    private final List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Starts empty, so subscriptions made before the first update receive nothing until one
     * arrives.
     */
    private List<String> servers = Collections.emptyList();
    private final Executor executor;

    public ListenerRegistry(Executor executor) {
        this.executor = SerializingExecutors.create(executor);
    }

    public void updateServers(List<String> servers) {
        this.executor.execute(new ServerListUpdate(servers));
    }

    public void subscribe(String key, Listener<String> listener) {
        this.executor.execute(new Subscription(key, listener));
    }

    // CHECKSTYLE:OFF
    private class Subscription implements Comparable, Runnable {

        final Listener<String> listener;
        final String key;
        final String prefix;
        int sequence;

        Subscription(String key, Listener<String> listener) {
            this.key = key;
            // The trailing "=" makes key "port" match "port=80", giving value "80", but not
            // "ports=80".
            this.prefix = key + "=";
            this.listener = listener;
        }

        @Override
        public void run() {
            // sequence is the insertion position. The sort orders by key, and equal keys keep
            // their subscribe order.
            this.sequence = subscriptions.size();
            subscriptions.add(this);
            // Re-sort the list
            Collections.sort(subscriptions);

            // Replays the current server list so a late subscriber sees values that are already
            // known.
            for (String line : servers) {
                String value = Strings.stripPrefix(prefix, line);
                if (value != null) {
                    try {
                        listener.onValue(key, value);
                    } catch (RuntimeException ignored) {
                        // Listener errors are ignored
                    }
                }
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareByKey((Subscription) o);
        }

        public int compareByKey(Subscription o) {
            int result = this.key.compareTo(o.key);
            if (result != 0) {
                return result;
            }
            // Sequences are small non-negative list sizes, so the subtraction cannot overflow.
            return this.sequence - o.sequence;
        }

    }
    // CHECKSTYLE:ON

    private class ServerListUpdate implements Runnable {

        List<String> newServers;

        ServerListUpdate(List<String> newServers) {
            this.newServers = newServers;
        }

        @Override
        public void run() {
            // The merged entries are computed from the old and new lists before the stored list is
            // replaced, and all notifications use that merged result.
            List<String> entries = ListUtils.merge(servers, this.newServers);
            servers = this.newServers;

            // Subscriptions are visited in the sorted order that Subscription.run keeps.
            for (Subscription subscription : subscriptions) {
                for (String line : entries) {
                    String value = Strings.stripPrefix(subscription.prefix, line);
                    if (value != null) {
                        try {
                            subscription.listener.onValue(subscription.key, value);
                        } catch (RuntimeException ignored) {
                            // Listener errors are ignored
                        }
                    }
                }
            }
        }

    }

}
