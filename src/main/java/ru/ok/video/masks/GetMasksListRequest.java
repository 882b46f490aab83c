/*
 * Builds a video.getMasksList API call with no parameters, so fillParams adds nothing and the
 * request is identified by its method name alone.
 */
package ru.ok.video.masks;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class GetMasksListRequest extends BaseRequest {

    @Override
    public String getMethod() {
        return "video.getMasksList";
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) throws RequestException {

    }
}
