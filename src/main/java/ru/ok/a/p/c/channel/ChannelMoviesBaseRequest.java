/*
 * Shared base for video.getChannelMovies requests. It holds the paging and field parameters, and
 * subclasses call super.fillParams before adding which channels to read.
 */
package ru.ok.a.p.c.channel;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;

public abstract class ChannelMoviesBaseRequest extends BaseRequest {


    private final int count;
    private final String anchor;
    private final String fields;

    public
    ChannelMoviesBaseRequest(int count, String anchor, String fields) {
        this.fields = fields;
        this.count = count;
        this.anchor = anchor;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(VideoParam.FIELDS, fields);
        builder.putInt(VideoParam.COUNT, count);
        // A null anchor is left out of the request instead of being passed to putString.
        if (anchor != null)
            builder.putString(VideoParam.ANCHOR, anchor);
    }

    @Override
    public String getMethod() {
        return "video.getChannelMovies";
    }
}
