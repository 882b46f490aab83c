package ru.ok.android.onelog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: the collector it is sent to, its operation, type, count, time and custom
 * key/value pairs, and optionally the network it happened on and numbered data values. Built with {@link #builder()} and handed to {@link OneLog#log(OneLogItem)}.
 */
public final class OneLogItem {
    public final String collector;
    public final int type;
    public final String operation;
    public final int count;
    public final long time;
    public final long timestamp;
    public final Map<String, String> custom;
    public final String network;
    /** Data values by position; unset positions are null. */
    public final List<String> data;

    private OneLogItem(Builder b) {
        this.collector = b.collector;
        this.type = b.type;
        this.operation = b.operation;
        this.count = b.count;
        this.time = b.time;
        this.timestamp = b.timestamp;
        this.custom = Collections.unmodifiableMap(new LinkedHashMap<>(b.custom));
        this.network = b.network;
        this.data = Collections.unmodifiableList(new ArrayList<>(b.data));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String collector;
        private int type;
        private String operation;
        private int count = 1;
        private long time;
        private long timestamp = System.currentTimeMillis();
        private final Map<String, String> custom = new LinkedHashMap<>();
        private String network;
        private final List<String> data = new ArrayList<>();

        public Builder setCollector(String collector) {
            this.collector = collector;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setOperation(Object operation) {
            this.operation = operation == null ? null : operation.toString();
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        /** A null value is kept as JSON null. */
        public Builder setCustom(String key, Object value) {
            custom.put(key, value == null ? null : value.toString());
            return this;
        }

        public Builder setNetwork(String network) {
            this.network = network;
            return this;
        }

        /** Sets the data value at index, e.g. setDatum(2, "x") on empty data gives [null, null, "x"]. */
        public Builder setDatum(int index, Object value) {
            while (data.size() <= index) {
                data.add(null);
            }
            data.set(index, value == null ? null : value.toString());
            return this;
        }

        public Builder put(String key, Object value) {
            return setCustom(key, value);
        }

        public OneLogItem build() {
            if (collector == null || operation == null) {
                throw new IllegalStateException("collector and operation are required");
            }
            return new OneLogItem(this);
        }
    }
}
