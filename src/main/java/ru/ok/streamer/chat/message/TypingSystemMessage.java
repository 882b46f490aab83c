/*
 * Outgoing typing state sent as a SYSTEM message with subtype TYPING and a fresh sequence number.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.messages.MessageType;

public final class TypingSystemMessage extends SystemMessage {
    public final MessageType state;

    public TypingSystemMessage(MessageType state) {
        super("TYPING", nextSeq());
        this.state = state;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The state's numeric value goes out as a decimal string, e.g. 1 becomes "1".
        json.put("code", String.valueOf(state.getValue()));
        return json;
    }
}
