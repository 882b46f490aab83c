/*
 * Fetches places near one location on a loader's background thread and narrows them to one place.
 * The response is parsed only if it has a "places" array, then folded pairwise by OSM flag, city
 * category, distance and name length; any exception is logged, and every failure or empty result
 * yields null.
 */
package ru.ok.streamer.ui.camera.places;

import android.content.Context;
import android.location.Location;

import java.util.List;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;

import ru.ok.places.place.Place;
import ru.ok.places.parse.PlacesParser;
import ru.ok.place.search.PlaceSearchRequest;
import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;

public class NearbyPlacesLoader extends BaseLoader {

    final Location location;

    @Override
    public Object loadInBackground() {
        return fetchNearestPlace();
    }

    public NearbyPlacesLoader(Context context, Location location) {
        super(context);
        this.location = location;
    }

    public Place fetchNearestPlace() {
        try {
            PlaceSearchRequest request = new PlaceSearchRequest(location, 10);
            JsonBody body = ApiClient.getInstance().execute(request);
            if (body.getJsonObject().has("places")) {
                return pickBestPlace(new PlacesParser(body.getJsonObject()).parse());
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return null;
    }

    // Prefers OSM places, then non-city places, then the closer one, then the shorter name.
    private Place pickBestPlace(List<Place> nearestPlaces) {
        // Keeps the running winner against each next place, so an empty list yields null.
        Place result = null;
        for (Place place : nearestPlaces) {
            if (result == null) {
                result = place;
                continue;
            }
            result = pickBetter(result, place);
        }
        return result;
    }

    private Place pickBetter(Place firstPlace, Place secondPlace) {
        // When both places share the same OSM flag the decision moves down to the city check;
        // otherwise the OSM place wins.
        if (firstPlace.osm && secondPlace.osm) {
            return pickPreferredPlace(firstPlace, secondPlace);
        }
        if (!firstPlace.osm && !secondPlace.osm) {
            return pickPreferredPlace(firstPlace, secondPlace);
        }
        if (firstPlace.osm && !secondPlace.osm) {
            return firstPlace;
        }

        if (!firstPlace.osm && secondPlace.osm) {
            return secondPlace;
        }

        return firstPlace;
    }

    private Place pickPreferredPlace(Place firstPlace, Place secondPlace) {
        // A non-city place beats a city place whatever the distance; when both are cities or both
        // are not, distance decides.
        if (isCityPlace(firstPlace) && isCityPlace(secondPlace)) {
            return pickCloserPlace(firstPlace, secondPlace);
        }
        if (!isCityPlace(firstPlace) && !isCityPlace(secondPlace)) {
            return pickCloserPlace(firstPlace, secondPlace);
        }
        if (isCityPlace(firstPlace) && !isCityPlace(secondPlace)) {
            return secondPlace;
        }
        return firstPlace;
    }

    private Place pickCloserPlace(Place firstPlace, Place secondPlace) {
        // Equal distances fall through to name length, and equal lengths keep firstPlace, so the
        // earlier place in the list wins a full tie.
        if (secondPlace.distance < firstPlace.distance) {
            return secondPlace;
        }
        if (secondPlace.distance == firstPlace.distance) {
            return pickShorterName(firstPlace, secondPlace);
        }
        return firstPlace;
    }

    private Place pickShorterName(Place firstPlace, Place secondPlace) {
        if (secondPlace.name.length() < firstPlace.name.length()) {
            return secondPlace;
        }
        return firstPlace;
    }

    private boolean isCityPlace(Place p){
        // A place with no category counts as non-city; the id comparison ignores case.
        return p.category!=null && "CITY".equalsIgnoreCase(p.category.getId());
    }
}
