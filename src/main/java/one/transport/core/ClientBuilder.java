package one.transport.core;

/**
 * Settings of a TransportClient: where its events go and where it keeps what it remembers
 * between runs.
 */
public class ClientBuilder {

    TransportListener listener = NoOpListener.instance;
    Storage storage = new ByteStore();

    public ClientBuilder withListener(TransportListener listener) {
        this.listener = listener == null ? NoOpListener.instance : listener;
        return this;
    }

    public ClientBuilder withRecordStore(Storage storage) {
        this.storage = storage == null ? new ByteStore() : storage;
        return this;
    }
}
