/*
 * Generic message whose type is chosen by the caller. Extra fields are added with chained putParam
 * calls, and toJson copies each entry onto the base type/seq object.
 */
package ru.ok.streamer.chat.message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsMessage extends Message2 {

    Map<String, Object> params = new HashMap<>();

    public ParamsMessage(String type) {
        super(type, 0);
    }

    public ParamsMessage putParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = super.toJson();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Entries are written after type and seq, so a param named "type" or "seq" replaces
            // them. Key order follows HashMap iteration and is unspecified, and a null value
            // removes the key.
            jo.put(entry.getKey(), entry.getValue());
        }
        return jo;
    }
}
