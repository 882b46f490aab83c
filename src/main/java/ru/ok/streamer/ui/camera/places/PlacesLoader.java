/*
 * Background loader that fetches places near a location and returns the single best one, or null.
 * loadPlaces executes a PlacesRequest through the shared ApiClient. Only when the JSON has a
 * "places" key does it parse the list and reduce it with pickBest. Each pairwise comparison
 * applies tie-breakers in order: preferred flag, then non-city over city, then smaller distance,
 * then shorter name.
 */
package ru.ok.streamer.ui.camera.places;

import android.content.Context;
import android.location.Location;

import java.util.List;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.places.parse.PlacesParser;
import ru.ok.api.places.requests.PlacesRequest;
import ru.ok.api.response.ApiResponse;
import ru.ok.log.Logger;
import ru.ok.places.place.Place;

public class PlacesLoader extends BaseLoader {

    final Location location;

    public PlacesLoader(Context context, Location location) {
        super(context);
        this.location = location;
    }

    @Override
    public Object loadInBackground() {
        return loadPlaces();
    }

    public Place loadPlaces() {
        try {

            PlacesRequest request = new PlacesRequest(location, 10);
            ApiResponse response = ApiClient.getInstance().executeWithTransport(request);
            if (response.getJson().has("places")) {
                PlacesParser parser = new PlacesParser(response.getJson());
                return pickBest(parser.parse());
            }
        } catch (Exception e) {
            // Any exception, whether from the request or from parsing, is logged and gives null,
            // the same result as a response without "places".
            Logger.logException(e);

        }
        return null;
    }

    private Place pickBest(List<Place> places) {
        // The running winner meets each next place in turn, so on a full tie the earlier place
        // stays; an empty list returns null.
        Place pick = null;
        for (Place place : places) {
            if (pick == null) {
                pick = place;
            } else {
                pick = chooseByFlag(pick, place);
            }
        }
        return pick;
    }

    /**
     * When only one flag is set, that place wins at once; when both flags match, the decision
     * falls through to the city rule.
     */
    private Place chooseByFlag(Place one, Place two) {
        if (one.preferred && two.preferred) {
            return chooseByCity(one, two);
        } else if (!one.preferred && !two.preferred) {
            return chooseByCity(one, two);
        } else if (one.preferred && !two.preferred) {
            return one;
        } else if (!one.preferred && two.preferred){
            return two;
        } else {
            return one;
        }
    }

    // a place that is not a city wins over a city
    private Place chooseByCity(Place one, Place two) {
        if (isCity(one) && isCity(two)) {
            return chooseByDistance(one, two);
        } else if (!isCity(one) && !isCity(two)) {
            return chooseByDistance(one, two);
        } else if (isCity(one) && !isCity(two)) {
            return two;
        } else {
            return one;
        }
    }

    private Place chooseByDistance(Place one, Place two) {
        // A strictly smaller distance wins, e.g. 120 against 80 picks the second place.
        if (two.distance < one.distance) {
            return two;
        } else if (two.distance == one.distance) {
            return chooseByName(one, two);
        }
        return one;
    }

    private Place chooseByName(Place one, Place two) {
        // Equal name lengths keep the first place.
        if (two.name.length() < one.name.length()) {
            return two;
        }
        return one;
    }


    private boolean isCity(Place place) {
        // A null category counts as not a city, and the type comparison ignores case.
        return place.category != null && "CITY".equalsIgnoreCase(place.category.type);
    }
}
