/*
 * Describes one call to the video.getCatalog method. The constructor fixes the page size, anchor,
 * catalog kind and requested fields, and fillParams copies them into the RequestBuilder under
 * VideoParam keys. Coordinates are optional and are sent only as a pair.
 */
package ru.ok.a.p.c.catalog;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;

public class CatalogRequest extends BaseRequest {

    private final CatalogType catalog;
    private final int count;
    private final String anchor;
    private final String fields;
    /**
     * Both coordinates must be non-null for fillParams to send either one; setting only latitude
     * sends no location at all.
     */
    Double latitude = null;
    Double longitude = null;

    public CatalogRequest(String anchor, int count, CatalogType catalog, String fields) {
        this.count = count;
        this.anchor = anchor;
        this.catalog = catalog;
        this.fields = fields;
    }

    /**
     * Each constant carries the catalog name sent as the CATALOG parameter, and the constant's
     * name and its wire value can differ: TOP_STREAMS, for example, is sent as live_tv_app.
     */
    public enum CatalogType {
        TOP_VIDEOS("top"), NEW("new"), TOTAL("total"), TOP_STREAMS("live_tv_app"), NEW_UNIQUE_STREAMS("live_tv_app_next");

        public final String value;

        CatalogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putInt(VideoParam.COUNT, count);
        builder.putString(VideoParam.FIELDS, fields);
        builder.putString(VideoParam.ANCHOR, anchor);
        builder.putString(VideoParam.CATALOG, catalog.getValue());
        if (latitude != null && longitude != null) {
            builder.putDouble(ApiParam.LAT, latitude);
            builder.putDouble(ApiParam.LNG, longitude);
        }
    }

    @Override
    public String getMethod() {
        return "video.getCatalog";
    }

    public String getOwnerIdsMethod() {
        return "video.getCatalog.owner_ids";
    }

    public String getGroupIdsMethod() {
        return "video.getCatalog.group_ids";
    }
}
