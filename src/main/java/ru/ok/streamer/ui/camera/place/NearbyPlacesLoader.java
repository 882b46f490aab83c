/*
 * Finds one place near a given location by asking the server and reducing the results to a single
 * pick. A() sends a PlacesSearchRequest built from the location and the argument 10. When the
 * response carries a "places" key, the parsed list is folded pairwise. Verified places beat
 * unverified ones, non-city places beat cities, then the lower rating wins, then the shorter
 * title.
 */
package ru.ok.streamer.ui.camera.place;

import android.content.Context;
import android.location.Location;

import java.util.List;

import ok.android.api.loader.CachedLoader;
import ok.android.client.ApiClient;
import ru.ok.places.parse.PlacesParser;
import app.places.request.PlacesSearchRequest;
import q.a.b.response.ServerResponse;
import ru.ok.places.place.Place;

public class NearbyPlacesLoader extends CachedLoader<Place> {

    /**
     * Search centre handed to every request this loader makes.
     */
    final Location location;

    public NearbyPlacesLoader(Context context, Location location) {
        super(context);
        this.location = location;
    }

    @Override
    public Place A() {
        try {
            PlacesSearchRequest request = new PlacesSearchRequest(location, 10);
            ServerResponse sr = ApiClient.getInstance().send(request);
            if (sr.getObject().has("places")) {
                List<Place> places = new PlacesParser(sr.getObject()).parse();
                return pickBest(places);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Folds left to right, keeping each pairwise winner, so [x, y, z] yields
     * pickPreferred(pickPreferred(x, y), z); an empty list gives null.
     */
    private Place pickBest(List<Place> list) {
        Place best = null;
        for (Place place : list) {
            if (best == null) best = place;
            else best = pickPreferred(best, place);
        }
        return best;
    }

    /**
     * Verification decides first; only when both places share the same verified state does
     * pickBetterCandidate break the tie.
     */
    private Place pickPreferred(Place a, Place b) {
        if (a.verified  && b.verified) return pickBetterCandidate(a, b);
        else if (!a.verified  && !b.verified) return pickBetterCandidate(a, b);
        else if (a.verified  && !b.verified) return a;
        else if (!a.verified  && b.verified) return b;
        else return a;
    }

    /**
     * A non-city place wins over a city; when both or neither are cities, rating decides.
     */
    private Place pickBetterCandidate(Place a, Place b) {
        if (isCity(a) && isCity(b)) return pickCloser(a, b);
        else if (!isCity(a) && !isCity(b)) return pickCloser(a, b);
        else if (isCity(a) && !isCity(b)) return b;
        else return a;
    }

    private Place pickCloser(Place a, Place current) {
        // The lower rating wins: with a.rating 4 and current.rating 3, current is returned; equal
        // ratings go to title length.
        if (current.rating < a.rating) return current;
        else if (current.rating == a.rating) return pickShorterName(a, current);
        else return a;
    }

    private Place pickShorterName(Place a, Place b) {
        // Only a strictly shorter title wins, so on equal lengths the earlier place a is kept.
        if (b.title.length() < a.title.length()) return b;
        return a;
    }

    private boolean isCity(Place place) {
        // A place without a category never counts as a city, and the icon comparison ignores case.
        return place.category != null && "CITY".equalsIgnoreCase(place.category.icon);
    }
}
