/*
 * Pairs a chat message with a timestamp so sorted collections order messages by ascending time,
 * with equal timestamps comparing as 0.
 */
package ru.ok.streamer.chat;

import ru.ok.streamer.chat.message.Message2;

public final class OrderedMessage implements Comparable {
    public final long timestamp;
    public final Message2 message;

    @Override
    public int compareTo(Object o) {
        return compareByTimestamp((OrderedMessage) o);
    }

    public OrderedMessage(long timestamp, Message2 message) {
        this.timestamp = timestamp;
        this.message = message;
    }

    public int compareByTimestamp(OrderedMessage another) {
        // Compares instead of subtracting, so a large long difference cannot overflow an int
        // result.
        return timestamp > another.timestamp ? 1 : timestamp < another.timestamp ? -1 : 0;
    }
}
