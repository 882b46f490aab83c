/*
 * Parses an "SCR" event that carries nothing but its seq, which defaults to 0 when missing.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class ScreenMessage extends SystemMessage {


    public ScreenMessage(int seq) {
        super("SCR", seq);
    }

    public static Message2 fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        return new ScreenMessage(seq);
    }
}
