/*
 * Finds and keeps a connectivity host for the transport. start resolves each configured endpoint
 * on a cached thread pool and loads hosts saved in the stats table; resolved hosts are grouped by
 * endpoint, and the first host found completes the promise returned by fetchHosts. Every change to
 * the host lists, the selected host, the pending flags and the listener list happens in tasks
 * posted to serialExecutor, while resolve tasks only touch the concurrent pendingResolves queue
 * and post their results back. Each fetchHosts call also runs a tick that retries finished
 * resolutions and, on timers, sends a getCluster request to sampled hosts. The reply's server
 * list, filtered by status, weight and port match, picks the selected host through the balancer,
 * and listeners are told when that choice changes.
 */
package one.transport.core;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import one.transport.random.RandomUtils;
import one.transport.balancer.Balancer;
import one.transport.balancer.Server;
import one.transport.balancer.ServerConfig;
import one.transport.balancer.ServerStatus;
import one.transport.concurrent.DefaultPromise;
import one.transport.concurrent.Futures;
import one.transport.concurrent.Listenable;
import one.transport.concurrent.NamedThreadFactory;
import one.transport.concurrent.Promise;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.collect.ListUtils;

/**
 * Responsible for providing connectivity information.
 * <p>
 * Resolves the configured endpoints, keeps a list of known hosts and
 * selects a connectivity host from the cluster configuration.
 */
class HostAdviser {

	/**
	 * A listener for the host changed event.
	 */
	public interface HostListener {

		/**
		 * Invoked when connectivity host has changed.
		 */
        void onHostChanged(HostAddress host);
	}

	// Source of unique host adviser ids.
    private final static AtomicInteger idCounter =
        new AtomicInteger(RandomUtils.randomInt());

	// Minimum interval between hostname resolutions once hosts are known.
    private final static long resolveIntervalNanos =
        TimeUnit.SECONDS.toNanos(60);

	// Interval between single-host cluster refreshes.
    private final static long refreshGapNanos =
        TimeUnit.SECONDS.toNanos(30);

	// Interval after which a cluster refresh with more hosts is forced.
    private final static long maxRefreshNanos =
        TimeUnit.MINUTES.toNanos(15);

    /**
     * Written into every getCluster request under "#" and compared with the "#" of each reply, so
     * replies meant for another adviser are dropped.
     */
    private final int instanceId = idCounter.incrementAndGet();

	// Executor to resolve hostnames.
    private final Executor resolveExecutor = Executors.newCachedThreadPool(
        new NamedThreadFactory("ut-host-adviser"));

	// Serial executor for the following tasks.
    private final TaskExecutor serialExecutor = SerializingExecutors.create(resolveExecutor);

    /**
     * Resolve tasks that have finished, whether they succeeded or failed; the ticker takes them
     * from here to run them again.
     */
    private final Queue<ResolveTask> pendingResolves = new ConcurrentLinkedQueue<>();
    /**
     * Resolved hosts per endpoint, newest first; a LinkedHashMap keeps endpoints in the order they
     * were first resolved.
     */
    private final Map<Endpoint, LinkedList<HostAddress>> hostsByGroup = new LinkedHashMap<>();
    /**
     * Hosts that passed the last cluster check, newest first; this is the list written to the
     * stats table by saveHosts.
     */
    private final LinkedList<HostAddress> hostList = new LinkedList<>();
    private final Ticker ticker = new Ticker();

	private final List<HostListener> listeners = new ArrayList<>();
    private final Balancer selector = new Balancer(new Random());

    /**
     * Null until a host is chosen; setHost may set it back to null when a cluster reply yields no
     * usable server.
     */
    private HostAddress selectedHost;
    /**
     * Set by refresh and cleared by any reply, so a refresh with no reply since the last tick
     * causes a full refresh of two groups.
     */
    private boolean refreshPending = false;
    /**
     * The promise behind the first observable; set to null once a host completes it, so only the
     * first resolved or stored host completes it.
     */
    private Promise<HostAddress> pendingCallback;

    /**
     * Starts as the pending promise, then is replaced by a completed future on every setHost;
     * volatile because fetchHosts reads it from the caller's thread.
     */
    private volatile Listenable<HostAddress> hostObservable; {
        hostObservable = pendingCallback = DefaultPromise.create();
    }

    private final Transport2 engine;
    private final Transport settings;

    public HostAdviser(Transport2 engine, Transport settings) {
        this.engine = engine;
        this.settings = settings;
    }

	/**
	 * Starts resolving the endpoints and loads the stored hosts.
	 */
    public void start() {
        // Shuffling spreads the first resolutions over the endpoints, since the first host to
        // arrive becomes the first selection.
        List<Endpoint> groups = new ArrayList<>(settings.endpoints());
        Collections.shuffle(groups, RandomUtils.getRandom());
        for (Endpoint group : groups) {
            ResolveTask resolveTask = new ResolveTask(group);
            resolveExecutor.execute(resolveTask);
        }
        // Stored hosts are loaded on the serial executor, in order with the resolution results
        // that it also handles.
        serialExecutor.execute(new RefreshTask());
	}

	/**
	 * Returns an observable object that completes with a connectivity host.
	 *
	 * @return an observable connectivity host
	 */
	public Listenable<HostAddress> fetchHosts() {
		// The tick is only queued, so the returned observable may still be the pending promise
		// even if this tick later finds a host.
		serialExecutor.execute(ticker);
		return hostObservable;
	}

	/**
	 * Handles a server response.
	 */
	public void handleResponse(Response exchange) {
        ResponseHandler hostTask = new ResponseHandler(exchange);
        serialExecutor.execute(hostTask);
	}

	/**
	 * Adds a host listener.
	 */
    public void addListener(HostListener listener) {
        serialExecutor.execute(new AddListenerTask(listener));
	}

	/**
	 * Removes a host listener.
	 */
    public void removeListener(HostListener listener) {
        serialExecutor.execute(new RemoveListenerTask(listener));
	}

    /**
     * Runs on the cached pool because getAllByName blocks; it changes no shared state itself and
     * hands its result to a HostsAddedTask.
     */
    private class ResolveTask implements Runnable {

        Endpoint group;

        ResolveTask(Endpoint group) {
            this.group = group;
        }

        @Override
        public void run() {
            try {
                // This is blocking method call.
                InetAddress[] hostname =
                    InetAddress.getAllByName(group.getHost());

                if (hostname.length == 0) {
                    return;
                }

                HostAddress[] hosts = new HostAddress[hostname.length];
                int count = 0;
                for (int i = 0; i < hostname.length; i++) {
                    InetAddress address = hostname[i];
                    // Only IPv4 addresses are kept, packed at the front of the array; count is how
                    // many are filled.
                    if (address instanceof Inet4Address) { // IPv4 only
                        HostAddress.Builder host = new HostAddress.Builder();
                        host.host =  address.getHostAddress();
                        host.udpPort = group.getUdpPort();
                        host.tcpPort = group.getTcpPort();
                        hosts[count++] = new HostAddress(host);
                    }
                }

                // No IPv4 address means nothing is posted, but the finally block still queues the
                // task for a retry.
                if (count == 0) {
                    return;
                }

                // Truncate if some addresses were skipped.
                HostsAddedTask notifyTask =
                    new HostsAddedTask(group,
                        count != hostname.length ? Arrays.copyOf(hosts, count) : hosts);

                serialExecutor.execute(notifyTask);
            } catch (IOException ignored) {
            } finally {
                // Runs on success, empty result and IOException alike, so every endpoint stays
                // eligible for a later retry.
                pendingResolves.add(this);
            }
        }
    }

	/**
	 * Runs on the serial executor and merges one endpoint's fresh hosts into hostsByGroup.
	 */
	private class HostsAddedTask implements Runnable {

        Endpoint group;
		HostAddress[] hosts;

        HostsAddedTask(Endpoint group, HostAddress[] hosts) {
            this.group = group;
            this.hosts = hosts;
        }

        @Override
		public void run() {
            LinkedList<HostAddress> list = hostsByGroup.get(group);
            if (list == null) {
                list = new LinkedList<>();
                hostsByGroup.put(group, list);
            }
			for (HostAddress address : hosts) {
                // Adding each host at the front puts new hosts ahead of older ones, in reverse of
                // the resolved order.
                list.addFirst(address);
			}
            ListUtils.removeDuplicates(list);
			// A random one of the new hosts completes the first fetch and becomes the selected
			// host.
			if (pendingCallback != null) { // First resolved hosts complete the pending request.
                HostAddress address = RandomUtils.randomElement(hosts);
                pendingCallback.setValue(address);
                pendingCallback = null;
                setHost(address);
			}
			// When setHost above has just run, selectedHost is no longer null, so this request is
			// only sent by later resolutions while no host is selected.
			if (selectedHost == null) {
                List<HostAddress> subset = RandomUtils.
                    randomSample(hosts, 2);
                requestCluster(subset);
			}
		}
	}

	/**
	 * Handles one getCluster reply on the serial executor: it filters the reply's servers against
	 * the resolved hosts and picks a host through the balancer.
	 */
	private class ResponseHandler implements Runnable {

        Response response;

        ResponseHandler(Response response) {
			this.response = response;
		}

        @Override
		public void run() {
            // Cleared before any check, so even an empty or foreign reply counts as an answer to
            // the last refresh.
            refreshPending = false;
            if (response.body == null) return;
            StringTable hostMap = StringTable.parse(response.body);

            // Response to a request of another adviser instance.
            if (hostMap.getIntOr("#", 0) != instanceId) {
                return; // Ignore.
            }

            byte[] payload = hostMap.getBytes("s");
            if (payload == null) return;

            ServerConfig config = ServerConfig.parse(payload);
            if (config == null) return;

            // Maps host text to address across all endpoint groups; if two groups hold the same
            // host, the one read last wins.
            Map<String, HostAddress> hostList = new HashMap<>();
            for (LinkedList<HostAddress> addresses : hostsByGroup.values()) {
                for (HostAddress address : addresses) {
                    hostList.put(address.host, address);
                }
            }

            List<Server> servers = new ArrayList<>(config.servers);
            Collections.shuffle(servers, RandomUtils.getRandom());

            List<Server> candidates = new ArrayList<>();
            for (Server server : servers) {
                String hostName = server.name;
                HostAddress host = hostList.get(hostName);
                if (host == null) continue;

                // Only running servers with a positive weight; ports that
                // no longer match are disabled.
                if (ServerStatus.running.equals(server.status)
                 && server.weight > 0) {

                    // A known UDP port that differs from the server's is set to -1; for example a
                    // host at 5000 against a server at 5001 loses UDP but may still be kept for
                    // TCP.
                    if (host.udpPort >= 0 && host.udpPort != server.udpPort) {
                        host = host.withUdpPort(-1);
                        hostList.put(hostName, host);
                    }

                    if (host.tcpPort >= 0 && host.tcpPort != server.tcpPort) {
                        host = host.withTcpPort(-1);
                        hostList.put(hostName, host);
                    }

                    // A server is a candidate only if at least one port is still valid; its host
                    // is then put at the front of the stored list.
                    if (host.udpPort >= 0 || host.tcpPort >= 0) {
                        candidates.add(server);
                         HostAdviser.this.hostList.addFirst(host);
                    }
				}
			}
            // The balancer picks among the filtered servers; selected may be null, for example
            // when no candidate is left.
            Server selected = selector.choose(candidates);

            HostAddress host = null;
            if (selected != null) {
                host = hostList.get(selected.name);
            }

            // Switch host if the selection has changed.
			if ((host == null && selectedHost != null)
             || (host != null && !host.equals(selectedHost))) {
				// host may be null here, which clears the selection and completes the observable
				// with null.
				setHost(host);
			} 
            // Duplicates are removed before saving, because each reply adds matching hosts to the
            // front again.
            ListUtils.removeDuplicates(HostAdviser.this.hostList);
            saveHosts();

            // The parsed configuration is passed on only for replies that reached this point.
            settings.onConnect(config);
		}
	}

    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            loadHosts();
        }
    }

    /**
     * Runs only when fetchHosts queues it, so its timers advance only as fast as fetches arrive.
     */
    private class Ticker implements Runnable {

        private long lastSweepNanos;
        private long lastRefreshNanos;

        public Ticker() {
            lastRefreshNanos =
            lastSweepNanos = System.nanoTime();
        }

        @Override
        public void run() {
            sweep();
            checkRefresh();
        }

        /**
         * For example, with three endpoints already resolved once and hosts known, at most one of
         * them is resolved again per 60 seconds of ticks.
         */
        private void sweep() {
            long now = System.nanoTime();

            // While no host is known, every idle resolve task is retried on each tick. After that,
            // at most one is retried per resolveIntervalNanos interval.
            if (hostsByGroup.isEmpty()) {
                // Drains the whole queue so that every endpoint is retried at once while no host
                // is known.
                List<ResolveTask> tasks = new ArrayList<>();
                while (true) {
                    ResolveTask task = pendingResolves.poll();
                    if (task == null) {
                        break;
                    }
                    tasks.add(task);
                }
                if (!tasks.isEmpty()) {
                    lastSweepNanos = now;
                    for (ResolveTask task : tasks) {
                        resolveExecutor.execute(task);
                    }
                }
            } else if (now - lastSweepNanos > resolveIntervalNanos) {
                ResolveTask task =
                    pendingResolves.poll();

                if (task != null) {
                    lastSweepNanos = now;
                    resolveExecutor.execute(task);
                }
            }
        }

        private void checkRefresh() {
            // No refresh is possible before any host has been resolved, because the sample is
            // taken from hostsByGroup.
            if (hostsByGroup.isEmpty()) return;

            long now = System.nanoTime();
            // For example, 40 seconds with a selected host and no pending refresh gives
            // refresh(1); 16 minutes, or no selected host, gives refresh(2).
            long elapsed = now - lastRefreshNanos;
            if (elapsed > maxRefreshNanos ||
                refreshPending || selectedHost == null) {
                // Sample two groups, up to two hosts each.
                lastRefreshNanos = now;
                refresh(2);
            } else if (elapsed > refreshGapNanos) {
                lastRefreshNanos = now;
                refresh(1);
            }
        }

        private void refresh(int count) {
            // Marks the refresh as unanswered until ResponseHandler clears it.
            refreshPending = true;

            List<HostAddress> sample = new ArrayList<>();
            // count sets both how many groups are sampled and how many hosts are taken from the
            // front of each: refresh(2) sends to up to four hosts, refresh(1) to one.
            for (LinkedList<HostAddress> group : RandomUtils.randomSubset(hostsByGroup.values(), count)) {
                sample.addAll(group.subList(0, Math.
                    min(group.size(), count)));
            }

            if (!sample.isEmpty()) {
                requestCluster(sample);
            }
        }
	}

	private class AddListenerTask implements Runnable {

        HostListener listener;

        AddListenerTask(HostListener listener) {
            this.listener = listener;
		}

        @Override
		public void run() {
            // A new listener hears the current host first and is added afterwards, so it does not
            // get that host twice.
            if (selectedHost != null) {
                listener.onHostChanged(selectedHost);
			}
			listeners.add(listener);
		}
	}

	private class RemoveListenerTask implements Runnable {

        HostListener listener;

        RemoveListenerTask(HostListener listener) {
            this.listener = listener;
		}

        @Override
		public void run() {
            listeners.remove(listener);
		}
	}

	/**
	 * Runs on the serial executor; the observable is replaced before listeners are called, in the
	 * order they were added.
	 */
	private void setHost(HostAddress host) {
        selectedHost = host;
        hostObservable = Futures.immediateFuture(host);

		for (HostListener listener : listeners) {
            listener.onHostChanged(host);
		}
	}

    /**
     * Writes each host followed by a newline, the layout that loadHosts splits on.
     */
    private void saveHosts() {
        StringBuilder nodes = new StringBuilder();
        for (HostAddress node : hostList) {
            nodes.append(HostAddress.
                format(node)).append('\n');
        }
        settings.stats().put("adviser.hosts", nodes.toString());
    }

    private void loadHosts() {
        String data = settings.stats().get("adviser.hosts");
        if (data == null) return;

        List<HostAddress> servers = new ArrayList<>();
        // Each entry runs up to the next newline; offset then moves past that newline.
        for (int offset = 0; offset < data.length();) {
                int end = data.indexOf('\n', offset);
                HostAddress node = HostAddress.
                    parse(data.substring(offset, end));
                offset = end + 1;

                // Ignore invalid servers.
                if (node == null) continue;
                // At most the first two valid entries are kept for the cluster request.
                if (servers.size() < 2) {
                    servers.add(node);
                }
                // The first valid entry completes the pending fetch only if no resolved host did
                // so earlier.
                if (pendingCallback != null) {
                    pendingCallback.setValue(node);
                    pendingCallback = null;
                    setHost(node);
                }
        }
        // Sent even when no stored entry was valid, in which case the list is empty.
        requestCluster(servers);
    }

    private void requestCluster(List<HostAddress> servers) {
        RequestLine request = new RequestLine();
        request.line = "getCluster.request";

        // The instance id under "#" lets ResponseHandler match the reply to this adviser.
        request.body = new KeyValueWriter().
            putInt("#", instanceId).
            putByte("v", (byte) 1).
            build();

        engine.sendBatch(request, servers);
    }
}
