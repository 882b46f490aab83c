package ok.android.counters;

public final class Counter {
    public final CounterType type;
    public int value = 0;
    public int previous = 0;
    public long timestamp = 0;

    Counter(CounterType type) {
        this.type = type;
    }

    public boolean update(int newValue, long timestamp) {
        this.timestamp = timestamp;
        if (value != newValue) {
            previous = value;
            value = newValue;
            return true;
        }
        return false;
    }

}
