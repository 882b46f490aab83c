/*
 * Turns the "cities" array of a response object into a list of City values, parsing each element
 * with CityParser in array order.
 */
package ru.ok.places.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiCauseException;
import ru.ok.places.city.City;
import ru.ok.response.JsonHolder;

public class CitiesParser extends JsonHolder<List<City>> {

	public CitiesParser(JSONObject json) {
		super(json);
	}

	public List<City> parse() throws ApiCauseException {
		try {
			// A missing or non-array "cities" key raises JSONException, which is logged and
			// rethrown as ApiCauseException.
			return parseArray(json.getJSONArray("cities"));
		} catch (JSONException e) {
			DebugLog.errorFormat("Unable to get languages from JSON result: %s", json.toString());
			throw new ApiCauseException(e.getMessage());
		}
	}

	/**
	 * Unlike parse, this lets JSONException from a non-object element reach the caller; an empty
	 * array gives an empty list.
	 */
	public List<City> parseArray(JSONArray array) throws JSONException, ApiCauseException {
		List<City> cities = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject cityJson = array.getJSONObject(i);
			City city = new CityParser(cityJson).parse();
			cities.add(city);
		}
		return cities;
	}
}
