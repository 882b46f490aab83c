/*
 * Base of the chat message types here: it holds the wire type and seq, and toJson writes both,
 * with seq as a string. nextSeq hands out 0, 1, 2 and so on from one process-wide atomic counter,
 * so concurrent callers each get a distinct number.
 */
package ru.ok.streamer.chat.message;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message2 {
    private static final AtomicInteger counter = new AtomicInteger();
    public final String type;
    public int seq = 0;

    public Message2(String type, int seq) {
        this.type = type;
        this.seq = seq;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("type", type);
        jo.put("seq", String.valueOf(seq));
        return jo;
    }

    public static int nextSeq() {
        return counter.getAndIncrement();
    }
}
