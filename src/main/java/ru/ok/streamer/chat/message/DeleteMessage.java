/*
 * Parses a "MSG_DEL" event naming the deleted message id; seq is fixed at 0, and a missing "msgId"
 * yields an empty string.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class DeleteMessage extends Message2 {
    public final String msgId;

    public DeleteMessage(String msgId) {
        super("MSG_DEL", 0);
        this.msgId = msgId;
    }

    public static DeleteMessage fromJson(JSONObject json) {
        String msgId = json.optString("msgId");
        return new DeleteMessage(msgId);
    }
}
