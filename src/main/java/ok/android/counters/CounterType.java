package ok.android.counters;

public enum CounterType {
    LiveStreams,
    Subscriptions,
    Feedback,
    Feed
}
