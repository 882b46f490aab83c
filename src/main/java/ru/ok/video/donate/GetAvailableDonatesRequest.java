/*
 * Describes a video.getAvailableDonates call; fillParams adds no parameters.
 */
package ru.ok.video.donate;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;

public final class GetAvailableDonatesRequest extends BaseRequest {

    @Override
    public String getMethod() {
        return "video.getAvailableDonates";
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) {
    }
}
