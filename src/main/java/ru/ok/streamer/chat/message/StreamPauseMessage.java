/*
 * Incoming stream-pause marker: a SYSTEM message with system type STREAM_PAUSE and seq 0, whose
 * parse reads nothing from the frame.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class StreamPauseMessage extends SystemMessage {
    private StreamPauseMessage() {
        super("STREAM_PAUSE", 0);
    }

    public static StreamPauseMessage parse(JSONObject json) {
        return new StreamPauseMessage();
    }
}
