/*
 * Builds video.unsubscribe; its one string goes under the plural channel ids parameter and is sent
 * as given, since the class neither splits nor joins it.
 */
package ru.ok.api.social.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class UnsubscribeChannelRequest extends BaseRequest {
    public final String channelIds;

    public UnsubscribeChannelRequest(String channelIds) {
        this.channelIds = channelIds;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CHANNEL_IDS, this.channelIds);
    }

    @Override
    public String getMethod() {
        return "video.unsubscribe";
    }
}
