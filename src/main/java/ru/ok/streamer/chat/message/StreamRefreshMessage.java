/*
 * Marker for a STREAM_REFRESH frame with seq 0; parse reads nothing, as the message has no fields.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class StreamRefreshMessage extends Message2 {

    public StreamRefreshMessage() {
        super("STREAM_REFRESH", 0);
    }

    public static StreamRefreshMessage parse(JSONObject json) {
        return new StreamRefreshMessage();
    }
}
