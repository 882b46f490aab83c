/*
 * Asks video.getChannelMovies for the movies of one channel. The base class writes the fields, the
 * count and an optional anchor, then this subclass adds the single channel id as a plain string
 * under CHANNEL_IDS.
 */
package ru.ok.a.p.c.channel;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class ChannelMovieByIdRequest extends ChannelMoviesBaseRequest {

    private final String channelId;

    public ChannelMovieByIdRequest(String channelId, int count, String anchor, String fields) {
        super(count, anchor, fields);
        this.channelId = channelId;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        super.fillParams(builder);
        builder.putString(ApiParam.CHANNEL_IDS, channelId);
    }
}
