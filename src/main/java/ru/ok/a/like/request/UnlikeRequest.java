/*
 * Describes a like.unlike API call that sends only the like id given at construction, the
 * counterpart of LikeRequest with the same single parameter.
 */
package ru.ok.a.like.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class UnlikeRequest extends BaseRequest {
    final String likeId;

    public UnlikeRequest(String likeId) {
        this.likeId = likeId;
    }

    @Override
    public String getMethod() {
        return "like.unlike";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.LIKE_ID, likeId);
    }
}
