package ru.ok.android.onelog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: the collector it is sent to, its operation, type, count, time and custom
 * key/value pairs. Built with {@link #builder()} and handed to {@link OneLog#log(OneLogItem)}.
 */
public final class OneLogItem {
    public final String collector;
    public final int type;
    public final String operation;
    public final int count;
    public final long time;
    public final long timestamp;
    public final Map<String, String> custom;

    private OneLogItem(Builder b) {
        this.collector = b.collector;
        this.type = b.type;
        this.operation = b.operation;
        this.count = b.count;
        this.time = b.time;
        this.timestamp = b.timestamp;
        this.custom = Collections.unmodifiableMap(new LinkedHashMap<>(b.custom));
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

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /** A null value is kept as JSON null. */
        public Builder setCustom(String key, Object value) {
            custom.put(key, value == null ? null : value.toString());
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
