/*
 * Chat text the user sends: toJson adds the text, a client-side uuid and the send timestamp to the
 * fields written by Message2.
 */
package ru.ok.streamer.chat.message;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class OutgoingTextMessage extends Message2 {
    /**
     * Shared by all instances in the process, so each message gets a distinct uuid counting up
     * from "0".
     */
    private static final AtomicInteger uuidCounter = new AtomicInteger();

    public final String uuid;
    public final String text;
    public final long timestamp;

    public OutgoingTextMessage(String text, long timestamp) {
        // ChatClient.writeMessage replaces this seq with a fresh one when the message is actually
        // sent.
        super("TEXT", nextSeq());
        this.text = text;
        this.timestamp = timestamp;
        this.uuid = String.valueOf(uuidCounter.getAndIncrement());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("text", text);
        json.put("uuid", uuid);
        // The timestamp goes out as a decimal string, e.g. 1500 becomes "1500".
        json.put("sts", String.valueOf(timestamp));
        return json;
    }
}
