/*
 * Parses an incoming "LIKE" event with its seq and like count; either field missing becomes 0.
 * LikeRequest builds the outgoing counterpart.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class LikeMessage extends Message2 {

    public final int count;

    public LikeMessage(int seq, int count) {
        super("LIKE", seq);
        this.count = count;
    }

    public static Message2 fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        int count = json.optInt("count");
        return new LikeMessage(seq, count);
    }
}
