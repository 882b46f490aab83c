/*
 * Checks whether an API reply reports success through its boolean "success" field.
 */
package ru.ok.response;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;

public final class SuccessUtils {

	public static boolean isSuccess(@NonNull JsonBody response) {
		try {
			// A body that cannot be read as a JSON object is logged and counted as a failure
			// instead of being thrown.
			return isSuccess(response.getJsonObject());
		} catch (JSONException e) {
			DebugLog.error(e);
			return false;
		}
	}

	public static boolean isSuccess(@NonNull JSONObject json) {
		// A missing field yields false.
		return json.optBoolean("success", false);
	}
}
