/*
 * Turns an array of entity objects, found under a key each subclass chooses, into a map keyed by
 * each object's "ref" string. parseAll walks the array, asks parseEntity for each object and hands
 * the result to putEntity. A null input or a missing array gives an empty map.
 */
package ru.ok.response.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;

public abstract class EntityListParser<T> {
	@NonNull
	public Map<String, T> parseAll(@Nullable JSONObject json) {
		Map<String, T> result = new HashMap<>();

		if (json == null) {
			return result;
		}

		JSONArray entities = json.optJSONArray(getArrayName());
		if (entities != null) {
			for (int i = 0; i < entities.length(); i++) {
				JSONObject entityJson = entities.optJSONObject(i);
				// Array items that are not objects are skipped.
				if (entityJson == null) {
					continue;
				}
				try {
					T entity = parseEntity(entityJson);
					putEntity(entityJson, entity, result);
				} catch (Exception e) {
					DebugLog.errorFormat(e, "Can't parse entities: %s", entityJson);
				}
			}
		}
		return result;
	}

	protected boolean putEntity(@NonNull JSONObject json, @Nullable T entity, @NonNull Map<String, T> result) {
		if (entity == null) {
			return false;
		}
		// Entities without a non-empty ref are dropped; when a ref repeats, the later entity
		// replaces the earlier one.
		String id = json.optString("ref");
		if (!TextUtils.isEmpty(id)) {
			result.put(id, entity);
			return true;
		}

		return false;
	}

	@NonNull
	protected abstract String getArrayName();

	@Nullable
	protected abstract T parseEntity(@NonNull JSONObject json);
}
