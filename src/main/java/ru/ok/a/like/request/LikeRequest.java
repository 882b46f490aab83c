/*
 * Describes a like.like API call that sends only the like id given at construction; UnlikeRequest
 * mirrors it with like.unlike.
 */
package ru.ok.a.like.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class LikeRequest extends BaseRequest {
    final String likeId;

    public LikeRequest(String likeId) {
        this.likeId = likeId;
    }

    @Override
    public String getMethod() {
        return "like.like";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.LIKE_ID, likeId);
    }
}
