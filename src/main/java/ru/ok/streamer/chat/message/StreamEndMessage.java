/*
 * Marker for a STREAM_END frame with seq 0; parse ignores the JSON because the message carries no
 * fields.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class StreamEndMessage extends Message2 {
    public StreamEndMessage() {
        super("STREAM_END", 0);
    }

    public static StreamEndMessage parse(JSONObject json) {
        return new StreamEndMessage();
    }
}
