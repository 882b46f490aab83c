/*
 * Builds an outgoing "MSG_BLOCK" with a fresh seq. block goes out as the string "true" or "false",
 * not as a JSON boolean.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageBlockRequest extends SystemMessage {

    private final boolean block;

    public MessageBlockRequest(boolean block) {
        super("MSG_BLOCK", nextSeq());
        this.block = block;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject js = super.toJson();
        js.put("block", String.valueOf(block));
        return js;
    }
}
