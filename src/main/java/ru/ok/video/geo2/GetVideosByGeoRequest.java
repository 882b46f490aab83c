/*
 * Builds a video.getVideosByGeo API call for the videos inside a map rectangle, given by its
 * south-west and north-east corners. It takes a node type, a count and an optional anchor. The
 * constructor turns the VideoListField values into a single fields string through
 * VideoUtils.fieldsOf. fillParams writes the corners, the count, the fields, the node type and the
 * locale on every call, and adds the anchor only when it is present.
 */
package ru.ok.video.geo2;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideoUtils;

public final class GetVideosByGeoRequest extends BaseRequest {

    private final float northEastLatitude;
    private final float northEastLongitude;
    private final float southWestLatitude;
    private final float southWestLongitude;
    private final String anchor;
    private final int count;
    private final String nodeType;
    private final String fields;
    private final String locale;

    /**
     * The corner arguments come south-west first, latitude before longitude. Passing them in the
     * order fillParams writes them would put values under the wrong keys.
     */
    public GetVideosByGeoRequest(float southWestLatitude, float southWestLongitude, float northEastLatitude,
                                 float northEastLongitude, String anchor, int count, String nodeType, String locale,
                                 VideoListField... fields) {
        this.southWestLatitude = southWestLatitude;
        this.southWestLongitude = southWestLongitude;
        this.northEastLatitude = northEastLatitude;
        this.northEastLongitude = northEastLongitude;
        this.anchor = anchor;
        this.count = count;
        this.nodeType = nodeType;
        // The fields are joined once at construction and reused on each fillParams call.
        this.fields = VideoUtils.fieldsOf(fields);
        this.locale = locale;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putDouble(ApiParam.NORTH_EAST_LATITUDE, northEastLatitude);
        builder.putDouble(ApiParam.NORTH_EAST_LONGITUDE, northEastLongitude);
        builder.putDouble(ApiParam.SOUTH_WEST_LATITUDE, southWestLatitude);
        builder.putDouble(ApiParam.SOUTH_WEST_LONGITUDE, southWestLongitude);
        builder.putInt(ApiParam.COUNT, count);
        builder.putString(ApiParam.FIELDS, fields);
        // nodeType is passed as given, with no empty check, unlike locale and anchor.
        builder.putString(ApiParam.NODE_TYPE, nodeType);
        // Either null or "" falls back to "ru".
        builder.putString(ApiParam.LOCALE, TextUtils.isEmpty(locale) ? "ru" : locale);
        // A null or empty anchor leaves the parameter out entirely, while a value such as "abc" is
        // sent as is.
        if (!TextUtils.isEmpty(anchor)) {
            builder.putString(ApiParam.ANCHOR, anchor);
        }
    }

    @Override
    public String getMethod() {
        return "video.getVideosByGeo";
    }
}
