package core.live.base.utils.json;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Whether this device is listed in a JSON object keyed by device model (Build.MODEL), for
     * example {"SM-G900F": true}. A listed model whose value is false does not count. Empty or
     * malformed JSON gives defaultValue.
     */
    public static boolean isDeviceListed(String json, boolean defaultValue) {
        if (json == null || json.isEmpty()) {
            return defaultValue;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.isNull(Build.MODEL)) {
                return false;
            }
            Object value = object.get(Build.MODEL);
            return !(value instanceof Boolean) || (Boolean) value;
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
