/*
 * Pages through one user's channels for one tag through "video.getChannels", sizing each page from
 * the chunk sizes read from settings.
 */
package ok.android.api.channels;

import android.content.Context;

import ru.ok.request.BaseRequest;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsRequest;

public class ChannelIdsLoader extends ChannelListLoader {

    private final String userId;
    private final String tag;
    private int limit = 0;

    public ChannelIdsLoader(Context context, String userId, String tag) {
        super(context, "video.getChannels.channel_ids", "video.getChannels");
        this.userId = userId;
        this.tag = tag;
        limit = 0;
    }

    @Override
    protected BaseRequest createRequest(ChannelField... channelFields) {
        // limit stays 0 in this class, so each request takes the next chunk size. The cache key
        // continues from the previous page's anchor.
        int realLimit = limit == 0 ? chunkSizes.nextChunkSize() : limit;
        return new ChannelsRequest(userId, realLimit, tag, getCacheKey(), channelFields);
    }

}
