/*
 * Builds a video.getClustersByGeo API call for a map rectangle given by its south-west and
 * north-east corners. The constructor stores the corners, the counts and the locale. It also
 * collapses the requested VideoListField values into a single fields string through
 * VideoUtils.fieldsOf. fillParams writes all of them on each call.
 */
package ru.ok.video.geo2;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideoUtils;

public final class GetClustersByGeoRequest extends BaseRequest {

    private final float northEastLatitude;
    private final float northEastLongitude;
    private final float southWestLatitude;
    private final float southWestLongitude;
    private final int count;
    private final int countPerCluster;
    private final String fields;
    private final String locale;

    /**
     * Arguments come south-west corner first and latitude before longitude, while fillParams
     * writes north-east first. Swapped arguments would be sent under the wrong keys without any
     * error.
     */
    public GetClustersByGeoRequest(float southWestLatitude, float southWestLongitude, float northEastLatitude,
                                   float northEastLongitude, int count, int countPerCluster, String locale,
                                   VideoListField... fields) {
        this.southWestLatitude = southWestLatitude;
        this.southWestLongitude = southWestLongitude;
        this.northEastLatitude = northEastLatitude;
        this.northEastLongitude = northEastLongitude;
        this.count = count;
        this.countPerCluster = countPerCluster;
        // The fields string is computed once here, so later calls to fillParams reuse the same
        // value.
        this.fields = VideoUtils.fieldsOf(fields);
        this.locale = locale;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // Float coordinates widen to double, so 0.1f is sent as 0.10000000149011612 and not as
        // 0.1.
        builder.putDouble(ApiParam.NORTH_EAST_LATITUDE, northEastLatitude);
        builder.putDouble(ApiParam.NORTH_EAST_LONGITUDE, northEastLongitude);
        builder.putDouble(ApiParam.SOUTH_WEST_LATITUDE, southWestLatitude);
        builder.putDouble(ApiParam.SOUTH_WEST_LONGITUDE, southWestLongitude);
        builder.putInt(ApiParam.COUNT, count);
        builder.putInt(ApiParam.COUNT_PER_CLUSTER, countPerCluster);
        builder.putString(ApiParam.FIELDS, fields);
        // TextUtils.isEmpty is true for both null and "", so either one sends "ru", while "en" is
        // sent unchanged.
        builder.putString(ApiParam.LOCALE, TextUtils.isEmpty(locale) ? "ru" : locale);
    }

    @Override
    public String getMethod() {
        return "video.getClustersByGeo";
    }
}
