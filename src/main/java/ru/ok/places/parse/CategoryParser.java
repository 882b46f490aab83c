/*
 * Builds a Category tree from a JSON object and recurses into each "subcategories" entry.
 * Subclasses may change the id and name keys, but the parent key is fixed. A JSON error anywhere
 * in the tree is logged and rethrown as ApiCauseException.
 */
package ru.ok.places.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json2.DebugLog;
import ru.ok.places.place.Category;
import ru.ok.response.JsonHolder;

class CategoryParser extends JsonHolder<Category> {

	CategoryParser(JSONObject json) {
		super(json);
	}

	public Category parse() throws ApiCauseException {
		try {
			// An object without the id key yields null, not an error, and such subcategories are
			// skipped below.
			if (json.has(idKey())) {
				String id = json.getString(idKey());
				Category category = new Category(id);
				if (json.has(nameKey())) {
					category.name = json.getString(nameKey());
				}
				if (json.has(parentKey())) {
					category.parentId = json.getString(parentKey());
				}
				if (json.has("subcategories")) {
					JSONArray array = json.getJSONArray("subcategories");
					for (int i = 0; i < array.length(); i++) {
						JSONObject subcategoryJson = array.getJSONObject(i);
						// Nested entries always use the base keys "id" and "name", even when the
						// outer parser is a subclass with other keys.
						Category subcategory = new CategoryParser(subcategoryJson).parse();
						if (subcategory != null) {
							category.addSubcategory(subcategory);
						}
					}
				}
				return category;
			}
		} catch (JSONException e) {
			DebugLog.errorFormat("Unable to category from JSON result: %s", json.toString());
			throw new ApiCauseException(e.getMessage());
		}
		// no category without an id
		return null;
	}

	protected String idKey() {
		return "id";
	}

	protected String nameKey() {
		return "name";
	}

	private String parentKey() {
		return "category_in";
	}
}
