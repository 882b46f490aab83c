/*
 * Variant of the channel-movies request that takes the channel ids as a ParamWriter instead of a
 * fixed string. fillParams adds the ids with putRequest after the base parameters have been
 * written.
 */
package ru.ok.a.p.c.channel;

import ru.ok.api.request.param.ParamWriter;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class ChannelMoviesByIdsRequest extends ChannelMoviesBaseRequest {

    private final ParamWriter channelIds;

    public ChannelMoviesByIdsRequest(ParamWriter channelIds, int count, String anchor, String fields) {
        super(count, anchor, fields);
        this.channelIds = channelIds;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        super.fillParams(builder);
        builder.putRequest(ApiParam.CHANNEL_IDS, channelIds);
    }
}
