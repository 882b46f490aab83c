/*
 * Typing indicator read from a TYPING frame: user id and numeric code, with "" and 0 when absent.
 * Each instance takes a fresh nextSeq value instead of the frame's seq.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class TypingMessage extends Message2 {
    public final String userId;
    public final int code;

    public TypingMessage(String userId, int code) {
        super("TYPING", nextSeq());
        this.userId = userId;
        this.code = code;
    }

    public static TypingMessage parse(JSONObject json) {
        String userId = json.optString("userId");
        int code = json.optInt("code");
        return new TypingMessage(userId, code);
    }
}
