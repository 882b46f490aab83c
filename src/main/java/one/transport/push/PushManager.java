/*
 * Keeps a push subscription over a transport channel and hands incoming pushes to a listener.
 * subscribe() opens a channel whose factory is a Subscription, and each connection gets a Session.
 * A Session sends enable or disable, login or logout, and props requests one at a time, advancing
 * only on a "confirmed" reply. Credential and property changes run as tasks on a serializing
 * executor, which is also set on the channel options. These tasks update the shared credentials
 * and propsData, then ask every live session to resend. Login and props go out only after the
 * server confirms enabling.
 */
package one.transport.push;

import java.io.Closeable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import one.transport.core.ChannelExecutor;
import one.transport.core.ChannelFactory;
import one.transport.core.ChannelOptions;
import one.transport.core.ChannelSession;
import one.transport.core.ManagedResource;
import one.transport.core.ScheduledRunner;
import one.transport.core.SerializingExecutors;
import one.transport.core.TaskExecutor;
import one.transport.core.Transport;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.ChunkedDataOutput;

public class PushManager {
    private final Transport transport;
    private final TaskExecutor executor;
    private Credentials credentials;

    private ChannelOptions options = new ChannelOptions();

    /**
     * Holds the channel opened by the latest subscribe(). The atomic swap hands each replaced
     * channel to exactly one caller to close.
     */
    private final AtomicReference<ManagedResource> activeCall = new AtomicReference<>();
    /**
     * Every Session from creation until onClose, across subscriptions, so that credential and
     * props updates reach all of them.
     */
    private final Set<Subscription.Session> sessions = new LinkedHashSet<>();
    private final Map<String, KeyValueWriter> properties = new LinkedHashMap<>();

    /**
     * Serialized form of all current properties. An empty array means a new session has no props
     * request to send.
     */
    private byte[] propsData = new byte[0];

    public PushManager(Transport transport) {
        this.transport = transport;
        this.executor = SerializingExecutors.create(transport.getClient().getExecutor());

        options = options.withName("pushes").withExecutor(executor);
    }

    public void subscribe(PushListener listener) {
        Subscription subscription = new Subscription(listener);
        ManagedResource holder = transport.getClient().openChannel(transport, options.withFactory(subscription));
        // Each call replaces the previous subscription, and the old channel is closed only after
        // the new one has been opened.
        ManagedResource oldHolder = activeCall.getAndSet(holder);
        if (oldHolder != null)
            oldHolder.close();
    }

    public PropsBuilder newPropsBuilder() {
        return new PropsBuilder();
    }

    public void setCredentials(Credentials credentials) {
        // The change is applied later on the executor, not on the calling thread.
        executor.execute(new CredentialsUpdate(credentials));
    }

    private interface PushTask {
        boolean isReady();

        void onResponse(StringTable headers);
    }

    public interface PushListener {
        void onPush(byte[] data);
    }

    public class PropsBuilder {

        private final Map<String, KeyValueWriter> props = new LinkedHashMap<>();

        public PropsBuilder put(String key, String value) {
            // Each value is kept as its own single-entry writer, so putting the same key again
            // replaces the earlier value.
            props.put(key, new KeyValueWriter().putString(key, value));
            return this;
        }

        public void apply() {
            executor.execute(new PropsApplier());
        }

        private PropsBuilder() {
        }

        private class PropsApplier implements Runnable {
            @Override
            public void run() {
                // Merging into the manager-wide map keeps keys from earlier apply() calls unless
                // they are overwritten. LinkedHashMap fixes the serialized order as
                // first-insertion order.
                properties.putAll(props);
                ChunkedDataOutput out = new ChunkedDataOutput();
                for (Iterator<KeyValueWriter> iterator = properties.values().iterator(); iterator.hasNext(); ) {
                    KeyValueWriter entry = iterator.next();
                    if (entry != null)
                        entry.writeTo(out);
                    else
                        iterator.remove();
                }
                propsData = out.toByteArray();
                // Every session is asked to resend; a session not yet enabled only marks
                // propsPending and sends later.
                for (Subscription.Session session : sessions) {
                    session.requestProps();
                }
            }
        }
    }

    private class CredentialsUpdate implements Runnable {
        Credentials newCredentials;

        CredentialsUpdate(Credentials newCredentials) {
            this.newCredentials = newCredentials;
        }

        @Override
        public void run() {
            // Null credentials are accepted and make each session send a logout.
            credentials = newCredentials;
            for (Subscription.Session session : sessions) {
                session.requestLogin();
            }
        }
    }

    private class Subscription implements Closeable, ChannelFactory {
        final PushListener listener;
        /**
         * The session most recently opened on this subscription; opening a new one disables this
         * one first.
         */
        Session currentSession;

        Subscription(PushListener listener) {
            this.listener = listener;
        }

        @Override
        public void close() {
            executor.execute(new NoOpRunnable());
        }

        @Override
        public ChannelSession create(ChannelExecutor connection) {
            return new Session(connection);
        }

        private class NoOpRunnable implements Runnable {

            @Override
            public void run() {

            }
        }

        private class Session implements ChannelSession {
            final ChannelExecutor connection;
            /**
             * Tasks awaiting their turn; while sendingInFlight is true the head is the task whose
             * request was sent. Whenever sendingInFlight is false the queue is empty.
             */
            final Queue<PushTask> pending = new LinkedList<>();
            boolean sendingInFlight = false;

            boolean serverEnabled = false;
            boolean enableRequested = false;
            /**
             * A new session starts with login and props pending when credentials or property data
             * already exist, so both are sent once its first enable is confirmed.
             */
            boolean loginPending = credentials != null;
            boolean propsPending = propsData.length > 0;

            Session(ChannelExecutor connection) {
                this.connection = connection;
                sessions.add(this);
            }

            @Override
            public void open() {
                // The previous session on this subscription gets a disable request before this one
                // asks to be enabled.
                if (currentSession != null)
                    currentSession.disable();

                currentSession = this;
                enableRequested = true;
                enqueue(new EnableTask());
            }

            void disable() {
                enableRequested = false;
                enqueue(new EnableTask());
            }

            void requestLogin() {
                // The flag keeps the intent even if this task is discarded as not ready. A
                // LoginTask queued after the enable confirmation picks it up.
                loginPending = true;
                enqueue(new LoginTask());
            }

            void requestProps() {
                propsPending = true;
                enqueue(new PropsTask());
            }

            private void sendRequest(KeyValueWriter request) {
                byte[] data = request.toBytes();
                connection.send(data);
            }

            @Override
            public void onData(byte[] data) {
                StringTable response = StringTable.parse(data);
                String responseType = response.getValue("ACTION");
                if ("confirmed".equals(responseType)) {
                    // The head is the task this reply confirms. Then tasks with nothing to send
                    // are discarded until one sends its request, since isReady() does the sending.
                    pending.poll().onResponse(response);
                    while (!pending.isEmpty() && !pending.peek().isReady())
                        pending.poll();
                    // The session becomes idle only when no remaining task sent anything.
                    if (pending.isEmpty())
                        sendingInFlight = false;
                } else if ("push".equals(responseType)) {
                    // Pushes are delivered whether or not a request is in flight; other ACTION
                    // values are ignored.
                    byte[] pushBody = response.getBytes("DATA");
                    listener.onPush(pushBody);
                }
            }

            @Override
            public void onClose() {
                sessions.remove(this);
            }

            private void enqueue(PushTask task) {
                pending.add(task);
                // Because the queue is empty while nothing is in flight, the head is the new task.
                // If its isReady() sends, the session waits for confirmation; otherwise the task
                // is dropped. While a request is in flight, the task just waits.
                if (!sendingInFlight) {
                    if (pending.peek().isReady())
                        sendingInFlight = true;
                    else
                        pending.poll(); // Nothing was sent - do not wait for response
                }
            }

            class LoginTask implements PushTask {
                Credentials credentialsSent;

                @Override
                public boolean isReady() {
                    if (!loginPending)
                        return false;
                    // A logout may go out before enabling, but a login waits until the server has
                    // confirmed enabling.
                    if (!serverEnabled && credentials != null)
                        return false;
                    // Captures the credentials actually sent, since credentials may be replaced
                    // before the reply arrives.
                    credentialsSent = credentials;
                    if (credentialsSent != null)
                        sendRequest(new KeyValueWriter()
                                .putString("ACTION", "login")
                                .putString("METHOD", "loginByToken")
                                .putString("TOKEN", credentialsSent.token)
                                .putString("APPLICATION_KEY", credentialsSent.applicationKey)
                                .putBoolean("VERIFICATION_SUPPORTED", false)
                        );
                    else
                        sendRequest(new KeyValueWriter()
                                .putString("ACTION", "logout"));
                    loginPending = false;
                    return true;
                }

                @Override
                public void onResponse(StringTable response) {
                    // A newer login request made while this one was in flight overrides its
                    // result.
                    if (loginPending)
                        return;
                    // A missing CODE counts as 0 and is retried too. The retry runs on the
                    // executor after a delay of 1000 * 60 and goes through requestLogin() again.
                    if (response.getIntOr("CODE", 0) != 200)
                        ScheduledRunner.scheduleOn(executor, new RetryLogin(), 1000 * 60); // Retry login later
                }
            }

            class RetryLogin implements Runnable {

                @Override
                public void run() {
                    requestLogin();

                }
            }

            class PropsTask implements PushTask {

                @Override
                public boolean isReady() {
                    if (!propsPending)
                        return false;
                    // The flag stays set while the server is not enabled, and the PropsTask queued
                    // on enable confirmation sends it.
                    if (!serverEnabled)
                        return false;
                    propsPending = false;
                    sendRequest(new KeyValueWriter()
                            .putString("ACTION", "props")
                            .putBytes("DATA", propsData)
                    );
                    return true;
                }

                @Override
                public void onResponse(StringTable headers) {

                }
            }

            class EnableTask implements PushTask {

                boolean requested;

                @Override
                public boolean isReady() {
                    // Nothing is sent when the server state already matches. For example, two
                    // disable() calls in a row send one disable, because the second task finds
                    // serverEnabled false once the first is confirmed.
                    if (serverEnabled == enableRequested)
                        return false;
                    // The assignment records which state was sent, so the reply sets serverEnabled
                    // to that state even if enableRequested has changed since.
                    if (requested = enableRequested)
                        sendRequest(new KeyValueWriter()
                                .putString("ACTION", "enable"));
                    else
                        sendRequest(new KeyValueWriter()
                                .putString("ACTION", "disable"));
                    return true;
                }

                @Override
                public void onResponse(StringTable headers) {
                    serverEnabled = requested;
                    if (serverEnabled) {
                        // Enabling queues login and props, and each sends only if its pending flag
                        // is set.
                        enqueue(new LoginTask());
                        enqueue(new PropsTask());
                    }
                }
            }
        }
    }
}
