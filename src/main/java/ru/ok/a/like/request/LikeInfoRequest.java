/*
 * Describes a like.getInfo API call: the request builder asks for the method name, and fillParams
 * copies the like id, the field list, the count and the paging anchor into the builder.
 */
package ru.ok.a.like.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class LikeInfoRequest extends BaseRequest {
    private final String likeId;
    private final int count;
    private final String anchor;
    private final String fields;

    /**
     * The parameter order differs from the order used in fillParams: callers pass likeId, count,
     * anchor, then fields.
     */
    public LikeInfoRequest(final String likeId, final int count, final String anchor, final String fields) {
        this.fields = fields;
        this.likeId = likeId;
        this.count = count;
        this.anchor = anchor;
    }

    @Override
    public String getMethod() {
        return "like.getInfo";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder
                .putString(ApiParam.LIKE_ID, likeId)
                .putString(ApiParam.FIELDS, fields)
                .putInt(ApiParam.COUNT, count)
                .putString(ApiParam.ANCHOR, anchor);
    }
}
