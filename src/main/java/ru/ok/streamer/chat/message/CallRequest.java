package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRequest extends SystemMessage {
    final String type3;
    final String userId;

    public CallRequest(String type3, String userId) {
        super("CALL", nextSeq());
        this.type3 = type3;
        this.userId = userId;
    }

    /**
     * Builds {"type":"CALL","seq":..,"data":{"type":type3},"userId":..}, the layout that
     * CallMessage.fromJson reads. Filling data after putting it works because jo holds that same
     * object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = super.toJson();
        JSONObject data = new JSONObject();
        jo.put("data", data);
        data.put("type", type3);
        jo.put("userId", userId);
        return jo;
    }
}
