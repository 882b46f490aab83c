/*
 * Builds a video.getLivePublishServers API call that carries no parameters, so fillParams leaves
 * the builder untouched and only the method name matters.
 */
package ru.ok.video.live;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class GetLivePublishServersRequest extends BaseRequest {

    @Override
    public String getMethod() {
        return "video.getLivePublishServers";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
    }
}
