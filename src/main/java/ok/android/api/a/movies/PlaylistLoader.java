/*
 * Loads videos for the id passed as groupId page by page through AbstractVideoLoader, with a
 * caller-chosen request name and order. Paging is on, so hasMore is read from the response.
 */
package ok.android.api.a.movies;

import android.content.Context;

import ru.ok.a.p.video.VideoFeedType;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;
import ru.ok.video.uid.UidVideosRequest;
import ru.ok.streamer.app.pms.PMS;

public class PlaylistLoader extends AbstractVideoLoader
{
    private final PMS pms;
    private final String groupId;
    private final VideoFeedType order;

    public PlaylistLoader(Context context, String groupId, VideoFeedType order, String requestName)
    {
        super(context, requestName);

        setPaged(true);

        pms = PMS.from(context);
        this.groupId = groupId;
        this.order = order;
    }

    @Override
    public VideosGetRequest buildRequest()
    {
        int chunkSize;
        // Page size: "chunkSize.first" while nothing is held, "chunkSize" afterwards, each with 50
        // as the fallback.
        if ((data == null) || (data.getValue() == null) || (data.getValue().size() <= 0)) {
            chunkSize = pms.getIntValue("chunkSize.first", 50);
        } else {
            chunkSize = pms.getIntValue("chunkSize", 50);
        }

        return new UidVideosRequest(
                order,
                getCacheKey(),
                groupId,
                chunkSize,
                VideoListField.values());
    }
}
