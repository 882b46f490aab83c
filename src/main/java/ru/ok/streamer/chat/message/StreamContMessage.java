/*
 * Parses a "STREAM_CONT" event that has no fields; the JSON is ignored, and seq is 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class StreamContMessage extends SystemMessage {

    private StreamContMessage() {
        super("STREAM_CONT", 0);
    }

    public static StreamContMessage fromJson(JSONObject json) {
        return new StreamContMessage();
    }

}
