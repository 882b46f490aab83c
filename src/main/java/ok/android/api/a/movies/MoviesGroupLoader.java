/*
 * Loads a group's videos page by page, in the given order, through the batched fetch of
 * AbstractVideoLoader. Paging is on, so hasMore is read from the response.
 */
package ok.android.api.a.movies;

import android.content.Context;

import ru.ok.a.p.video.VideoFeedType;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;
import ru.ok.video.gid.GroupVideosRequest;
import ru.ok.streamer.app.pms.PMS;

public class MoviesGroupLoader extends AbstractVideoLoader
{
    private final PMS pms;
    private final String groupId;
    private VideoFeedType order;

    public MoviesGroupLoader(Context context, String groupId, VideoFeedType order)
    {
        super(context, "movies_group");
        setPaged(true);
        pms = PMS.from(context);
        this.groupId = groupId;
        this.order = order;
    }

    @Override public VideosGetRequest buildRequest()
    {
        int chunkSize;
        // The first page uses "chunkSize.first" and later pages use "chunkSize", each with 50 as
        // the fallback. An empty held list counts as the first page.
        if ((data == null) || (data.getValue() == null) || (data.getValue().size() <= 0)) {
            chunkSize = pms.getIntValue("chunkSize.first", 50);
        } else {
            chunkSize = pms.getIntValue("chunkSize", 50);
        }

        return new GroupVideosRequest(order, getCacheKey(),
                groupId,
                chunkSize,
                VideoListField.values());
    }
}
