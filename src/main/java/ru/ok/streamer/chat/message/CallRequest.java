package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRequest extends SystemMessage {
    final String callType;
    final String userId;

    public CallRequest(String callType, String userId) {
        super("CALL", nextSeq());
        this.callType = callType;
        this.userId = userId;
    }

    /**
     * Builds {"type":"CALL","seq":..,"data":{"type":callType},"userId":..}, the layout that
     * CallMessage.fromJson reads. Filling data after putting it works because jo holds that same
     * object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = super.toJson();
        JSONObject data = new JSONObject();
        jo.put("data", data);
        data.put("type", callType);
        jo.put("userId", userId);
        return jo;
    }
}
