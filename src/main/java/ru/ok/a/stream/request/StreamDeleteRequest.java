/*
 * Describes a stream.delete API call that sends one delete id, which can be the value
 * FeedItemParser reads from a feed item's delete_id key and passes into its FeedPage.
 */
package ru.ok.a.stream.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class StreamDeleteRequest extends BaseRequest {

    private final String deleteId;

    public StreamDeleteRequest(final String deleteId) {
        this.deleteId = deleteId;
    }

    @Override
    public String getMethod() {
        return "stream.delete";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.DELETE_ID, deleteId);
    }
}
