/*
 * Parses each object of a JSON "places" array into a Place for the shared list parser. parseEntity
 * delegates to parsePlace, which logs an ApiCauseException and returns null, so the base class
 * drops that entry.
 */
package ru.ok.api.place.parse.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Place;
import ru.ok.response.entity.EntityListParser;
import ru.ok.json2.DebugLog;

public class PlaceParser extends EntityListParser<Place> {

    @Nullable
    @Override
    protected Place parseEntity(@NonNull JSONObject data) {
        return parsePlace(data);
    }

    @Nullable
    protected Place parsePlace(@NonNull JSONObject data) {
        try {
            // Fully qualified because this class shares its simple name with the Place parser it
            // calls.
            return new ru.ok.places.parse.PlaceParser(data).parse();
        } catch (ApiCauseException e) {
            DebugLog.errorFormat(e, "Can't parse place: %s", data);
        }
        return null;
    }

    @Override
    protected String getArrayName() {
        return "places";
    }
}
