/*
 * Builds a video.getNewSubscriptionsCount request whose only parameter is a fixed TYPE of
 * VIDEOS_LIVE, so every instance sends the same call.
 */
package ru.ok.api.video;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class GetNewSubscriptionsCountRequest extends BaseRequest {
    @Override public void fillParams(RequestBuilder<?> params) throws RequestException {
        params.putString(ApiParam.TYPE, "VIDEOS_LIVE");
    }

    @Override public String getMethod() {
        return "video.getNewSubscriptionsCount";
    }
}
