/*
 * Parses a "MSG_BLOCK" event; block is false when absent, and seq is always 0. MessageBlockRequest
 * sends the same type outward.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class MessageBlockMessage extends Message2 {

    public final boolean block;

    public MessageBlockMessage(boolean block) {
        super("MSG_BLOCK", 0);
        this.block = block;
    }

    public static MessageBlockMessage fromJson(JSONObject json) {
        boolean block = json.optBoolean("block", false);
        return new MessageBlockMessage(block);
    }
}
