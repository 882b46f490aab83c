/*
 * Request for the search.quick method, holding the query, page size, entity types, paging anchor,
 * direction and optional fields and filters. fillParams always sends format, query, types and
 * count, and adds the other parameters only when they are set or differ from FORWARD.
 */
package ru.ok.search;

import android.text.TextUtils;

import ru.ok.geo.Direction;
import ru.ok.video.params.VideoParam;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.search.model.EntityType;

public final class QuickSearchRequest extends BaseRequest {

    private final String query;
    private final int count;
    private final EntityType types;
    private final String anchor;
    private final Direction direction;
    private final String fields;
    private final String filters;

    public QuickSearchRequest(String query, int count, EntityType types, String anchor, Direction direction, String fields, String filters) {
        this.query = query;
        this.count = count;
        this.types = types;
        this.anchor = anchor;
        this.direction = direction;
        this.fields = fields;
        this.filters = filters;
    }

    @Override
    public String getMethod() {
        return "search.quick";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.FORMAT, "json");
        builder.putString(VideoParam.QUERY, query);
        // types must be non-null, since toString is called on it.
        builder.putString(VideoParam.TYPES, types.toString());
        builder.putInt(VideoParam.COUNT, count);
        // A null or empty anchor is not sent at all.
        if (!TextUtils.isEmpty(anchor)) {
            builder.putString(VideoParam.ANCHOR, anchor);
        }
        // direction must be non-null, because any value other than FORWARD is sent through
        // getValue.
        if (direction != Direction.FORWARD) {
            builder.putString(ApiParam.DIRECTION, direction.getValue());
        }
        if (fields != null) {
            builder.putString(ApiParam.FIELDS, fields);
        }
        if (filters != null) {
            builder.putString(ApiParam.FILTERS, filters);
        }
    }
}
