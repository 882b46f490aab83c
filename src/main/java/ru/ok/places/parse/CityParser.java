/*
 * Reads one City from a JSON object: "id" is required, "name" is optional, and the first "parents"
 * entry becomes the parent.
 */
package ru.ok.places.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiCauseException;
import ru.ok.places.city.City;
import ru.ok.response.JsonHolder;

class CityParser extends JsonHolder<City> {

	CityParser(JSONObject jo) {
		super(jo);
	}

	public City parse() throws ApiCauseException {
		try {
			String id = json.getString("id");
			// optString gives an empty string when "name" is absent.
			String name = json.optString("name");

			String parent = "";
			JSONArray parentsArray = json.optJSONArray("parents");
			if (parentsArray != null) {
				// An empty "parents" array makes getString(0) throw, so the city fails instead of
				// getting an empty parent.
				parent = parentsArray.getString(0);
			}
			return new City(id, name, parent);
		} catch (JSONException e) {
			DebugLog.errorFormat("Unable to city from JSON result: %s", json.toString());
			throw new ApiCauseException(e.getMessage());
		}
	}
}
