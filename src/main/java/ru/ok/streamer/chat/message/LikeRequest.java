/*
 * Builds an outgoing "LIKE" with a fresh seq from Message2.nextSeq. It serializes count and sts as
 * JSON strings, e.g. count 3 gives "count":"3".
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class LikeRequest extends Message2 {

    private final int count;
    private final long sts;

    public LikeRequest(int count, long sts) {
        super("LIKE", nextSeq());
        this.count = count;
        this.sts = sts;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("count", String.valueOf(count));
        json.put("sts", String.valueOf(sts));
        return json;
    }
}
