/*
 * Builds one Place from a flat JSON object through Place.Builder. Category fields come from the
 * same object under "category_id" and "category" through an inner CategoryParser subclass. Address
 * fields are copied only when present. A missing "id" or "name", or a wrongly typed value, raises
 * JSONException, which is logged and rethrown as ApiCauseException.
 */
package ru.ok.places.parse;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Address;
import ru.ok.places.place.Category;
import ru.ok.places.place.Coordinates;
import ru.ok.places.place.Place;
import ru.ok.response.JsonHolder;

public class PlaceParser extends JsonHolder<Place> {

	public PlaceParser(JSONObject jo) {
		super(jo);
	}

	public Place parse() throws ApiCauseException {
		try {
			String id = json.getString("id");
			Place.Builder builder = new Place.Builder(id);

			String name = json.getString("name");
			// getString requires "name", but an empty value leaves the place name unset, so it
			// stays null.
			if (!TextUtils.isEmpty(name)) {
				builder.setName(name);
			}

			// Without "category_id" the category parser returns null, so the place then has no
			// category.
			builder.setCategory(parseCategory(json));
			builder.setAddress(parseAddress(json));

			if (json.has("distance")) {
				builder.setDistance(json.getInt("distance"));
			}

			// Only "lat" is checked, so a missing "lng" makes optDouble return NaN; Coordinates
			// takes longitude first.
			if (json.has("lat")) {
				double lat = json.optDouble("lat");
				double lng = json.optDouble("lng");
				builder.setCoordinates(new Coordinates(lng, lat));
			}

			// An absent "osm" reads as false.
			builder.setOsm(json.optBoolean("osm"));

			return builder.build();
		} catch (JSONException e) {
			DebugLog.errorFormat("Unable to place from JSON result: %s", json.toString());
			throw new ApiCauseException(e.getMessage());
		}
	}

	/**
	 * Always returns an Address, with no field set if none of the keys are present.
	 */
	private Address parseAddress(JSONObject json) throws JSONException {
		Address address = new Address();
		if (json.has("country")) {
			address.country = json.getString("country");
		}
		if (json.has("country_iso")) {
			address.countryIso = json.getString("country_iso");
		}
		if (json.has("city")) {
			address.city = json.getString("city");
		}
		if (json.has("street")) {
			address.street = json.getString("street");
		}
		if (json.has("houseNumber")) {
			address.houseNumber = json.getString("houseNumber");
		}
		return address;
	}

	private Category parseCategory(JSONObject json) throws JSONException, ApiCauseException {
		return new PlaceCategoryParser(json).parse();
	}

	private class PlaceCategoryParser extends CategoryParser {
		PlaceCategoryParser(JSONObject jo) {
			super(jo);
		}

		@Override
		protected String idKey() {
			return "category_id";
		}

		@Override
		protected String nameKey() {
			return "category";
		}
	}
}
