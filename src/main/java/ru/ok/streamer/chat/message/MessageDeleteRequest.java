/*
 * Builds an outgoing "MSG_DEL" with a fresh seq, naming the message to delete under the same
 * "msgId" key that DeleteMessage reads.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDeleteRequest extends SystemMessage {

    private final String msgId;

    public MessageDeleteRequest(String msgId) {
        super("MSG_DEL", nextSeq());
        this.msgId = msgId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject js = super.toJson();
        js.put("msgId", msgId);
        return js;
    }
}
