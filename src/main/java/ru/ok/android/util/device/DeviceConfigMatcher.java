/*
 * Decides whether this device appears in a JSON config that maps lower-case brand names to arrays
 * of regular expressions for the model.
 */
package ru.ok.android.util.device;

import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigMatcher {
  private static final String logTag = "ru.ok.android.d.a.a";

  /**
   * Unparseable JSON yields defaultValue; a parsed config goes to matchesDevice.
   */
  public static boolean matchesConfig(String config, boolean defaultValue) {
    try {
      final JSONObject jsonConfig = new JSONObject(config);
      return matchesDevice(jsonConfig, defaultValue);
    } catch (JSONException e) {
      Log.w(logTag, "JSON error for config " + config, e);
      return defaultValue;
    }
  }

  /**
   * Returns false for a null config, an absent brand or no match, and defaultValue only when
   * reading an entry fails.
   */
  public static boolean matchesDevice(JSONObject jsonConfig, boolean defaultValue) {
    if (jsonConfig == null) {
      return false;
    }

    try {
      final JSONArray modelsJsonArray = jsonConfig.optJSONArray(Build.BRAND.toLowerCase(Locale.ROOT));
      if (modelsJsonArray == null) {
        return false;
      }

      for (int i = 0; i < modelsJsonArray.length(); i++) {
        String modelPattern = modelsJsonArray.getString(i);
        // The pattern must match the whole model: "SM-G9.*" matches "SM-G960F", but "G960" does
        // not.
        if (Pattern.matches(modelPattern, Build.MODEL)) {
          return true;
        }
      }
    } catch (JSONException e) {
      Log.w("JSON error", e);
      return defaultValue;
    }
    return false;
  }
}
