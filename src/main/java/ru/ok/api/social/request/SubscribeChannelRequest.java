/*
 * Builds video.subscribe for a single channel id, kept in a public final field so callers can read
 * back which channel the request targets.
 */
package ru.ok.api.social.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class SubscribeChannelRequest extends BaseRequest {
    public final String channelId;

    public SubscribeChannelRequest(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CHANNEL_ID, this.channelId);
    }

    @Override
    public String getMethod() {
        return "video.subscribe";
    }
}
