/*
 * Null-tolerant helpers for reading org.json values. Each helper returns a default (null, 0 or
 * false) when the container is null, the key or index is absent, or the read throws. Errors are
 * only logged through DebugLog, which itself writes nothing unless enabled. Because a missing key
 * and a failed conversion give the same default, callers cannot tell them apart from the return
 * value.
 */
package ru.ok.json2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static String getString(JSONObject jsonObject, String key) {
        String result = null;
        if (jsonObject != null) {
            try {
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case returns null without trying getString.
                if (!jsonObject.isNull(key)) {
                    result = jsonObject.getString(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get String by key %s", key);
            }
        }
        return result;
    }

    public static String optString(JSONObject jsonObject, String key) {
        String result = null;
        // Unlike getString, nothing here is caught or logged; optString does not throw for a
        // present key.
        if (jsonObject != null && !jsonObject.isNull(key)) {
            result = jsonObject.optString(key);
        }
        return result;
    }

    public static int getInt(JSONObject jsonObject, String key) {
        int result = 0;
        if (jsonObject != null) {
            try {
                // has is true even for an explicit JSON null, which makes getInt throw; the catch
                // turns that into 0.
                if (jsonObject.has(key)) {
                    result = jsonObject.getInt(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get int by key %s", key);
            }
        }
        return result;
    }

    public static long getLong(JSONObject jsonObject, String key) {
        long result = 0;
        if (jsonObject != null) {
            try {
                if (jsonObject.has(key)) {
                    result = jsonObject.getLong(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get long by key %s", key);
            }
        }
        return result;
    }

    public static double getDouble(JSONObject jsonObject, String key) {
        double result = 0;
        if (jsonObject != null) {
            try {
                if (jsonObject.has(key)) {
                    result = jsonObject.getDouble(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get double by key %s", key);
            }
        }
        return result;
    }

    public static boolean getBoolean(JSONObject jsonObject, String key) {
        boolean result = false;
        if (jsonObject != null) {
            try {
                if (jsonObject.has(key)) {
                    result = jsonObject.getBoolean(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get boolean by key %s", key);
            }
        }
        return result;
    }

    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        JSONArray result = null;

        if (jsonObject != null) {
            try {
                // A present key whose value is not an array throws inside getJSONArray and ends as
                // null here.
                if (jsonObject.has(key)) {
                    result = jsonObject.getJSONArray(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get json array by key %s", key);
            }
        }

        return result;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        JSONObject result = null;
        if (jsonObject != null) {
            try {
                if (jsonObject.has(key)) {
                    result = jsonObject.getJSONObject(key);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get json object by key %s", key);
            }
        }
        return result;
    }

    public static JSONObject getJsonObject(JSONArray jsonArray, int idx) {
        JSONObject result = null;
        if (jsonArray != null) {
            try {
                // Only the upper bound is checked: with length 3, index 3 is skipped and returns
                // null, while -1 passes the check, throws in getJSONObject and is caught, also
                // giving null.
                if (jsonArray.length() > idx) {
                    result = jsonArray.getJSONObject(idx);
                }
            } catch (Exception e) {
                DebugLog.errorFormat("Failed to get json object by idx %d", idx);
            }
        }
        return result;
    }

    public static List<String> getStrings(JSONArray jsonArray) {
        // Never null; an absent array gives an empty list.
        List<String> result = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                try {
                    result.add(jsonArray.getString(i));
                } catch (Exception e) {
                    // A failing element is dropped rather than stored as null, so the list can be
                    // shorter than the array.
                    DebugLog.errorFormat("Failed to get a string from json array", e.toString());
                }
            }
        }
        return result;
    }
}
