/*
 * Parses an incoming "ALIKE" event that carries only its sequence number; a missing "seq" becomes
 * 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class AlikeMessage extends Message2 {


    public AlikeMessage(int seq) {
        super("ALIKE", seq);
    }

    public static Message2 fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        return new AlikeMessage(seq);
    }
}
