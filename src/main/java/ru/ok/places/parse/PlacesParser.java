/*
 * Turns the "places" array of a response object into a list of Place values, parsing each element
 * with PlaceParser and logging it before and after.
 */
package ru.ok.places.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Place;
import ru.ok.response.JsonHolder;

public class PlacesParser extends JsonHolder<ArrayList<Place>> {

	public PlacesParser(JSONObject json) {
		super(json);
	}

	public ArrayList<Place> parse() throws ApiCauseException {
		try {
			// A missing "places" key fails the whole call.
			return parseArray(json.getJSONArray("places"));
		} catch (JSONException e) {
			DebugLog.errorFormat("Unable to get places from JSON result: %s", json.toString());
			throw new ApiCauseException(e.getMessage());
		}
	}

	public ArrayList<Place> parseArray(JSONArray array) throws JSONException, ApiCauseException {
		ArrayList<Place> places = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject placeJson = array.getJSONObject(i);
			DebugLog.debugFormat("place parse %s", placeJson);
			// Elements without "id" are skipped silently instead of failing the list, so the
			// result can be shorter than the array.
			if (placeJson.has("id")) {
				Place place = new PlaceParser(placeJson).parse();
				places.add(place);
				DebugLog.debugFormat("Parse place successful %s", place.id);
			}
		}
		return places;
	}
}
