/*
 * Builds a places.search call for places near a given location, capped at count results.
 */
package ru.ok.place.search;

import android.location.Location;

import androidx.annotation.NonNull;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class PlaceSearchRequest extends BaseRequest {

    private final Location location;
    private final int count;

    public PlaceSearchRequest(Location location, int count) {
        this.location = location;
        this.count = count;
    }

    /**
     * location must be non-null, or getLatitude throws a NullPointerException. The coordinates go
     * as doubles, and the fields and search profile strings are fixed, so only location and count
     * differ between requests; count is passed as is with no range check.
     */
    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException {
        builder.putDouble(ApiParam.LAT, location.getLatitude());
        builder.putDouble(ApiParam.LNG, location.getLongitude());
        builder.putString(ApiParam.FIELDS, "place.*");
        builder.putString(ApiParam.SEARCH_PROFILE, "mob_with_coord_no_text");
        builder.putInt(ApiParam.COUNT, count);
    }

    @NonNull
    @Override
    public String getMethod() {
        return "places.search";
    }
}
