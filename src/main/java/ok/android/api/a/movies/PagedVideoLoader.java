/*
 * Loads the videos of one catalog channel page by page with a single request, without the user and
 * group lookups the batched loaders add. fetchPage builds the request from the stored anchor and a
 * page size based on how much is already held. It parses the answer with the channel filter,
 * records the anchor and hasMore, and appends the videos to the held list. Errors come back as
 * error results.
 */
package ok.android.api.a.movies;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.channels.CatalogLoader;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.a.p.b.videosearch.ChannelMoviesParser;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.channel.ChannelMovieByIdRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.pms.PMS;

public class PagedVideoLoader extends VideoListLoader
{
    final String requestName;
    /**
     * Gives the channel id for each request and is handed to the parser along with the response.
     */
    private final ChannelItem filter;
    private final PMS pms;

    @Override public ListResult<Video> load()
    {
        return fetchPage();
    }

    public PagedVideoLoader(Context context, ChannelItem filter, String requestName)
    {
        super(context);
        this.requestName = requestName;
        this.filter = filter;
        pms = PMS.from(context);
    }

    private ChannelMovieByIdRequest buildRequest()
    {
        // Page size: "chunkSize.first" while nothing is held, "chunkSize" afterwards, with 50 as
        // the fallback for each. For example, with 30 videos held, the second key is used.
        int chunkSize;
        if ((data == null) || (data.getValue() == null) || (data.getValue().size() <= 0)) {
            chunkSize = pms.getIntValue("chunkSize.first", 50);
        } else {
            chunkSize = pms.getIntValue("chunkSize", 50);
        }

        // The field list depends on CatalogLoader.useCatalogBaseUrl at the moment each request is
        // built.
        String fields = VideoUtils.allFields(CatalogLoader.useCatalogBaseUrl);
        // filter.channel must be non-null, since its id is read here.
        return new ChannelMovieByIdRequest(filter.channel.id, chunkSize, getCacheKey(), fields);
    }

    public ListResult<Video> fetchPage()
    {
        try {
            String name = getClass().getSimpleName();

            DebugLog.debugFormat("%s", name);

            ChannelMovieByIdRequest channelRequest = buildRequest();

            JsonBody jsonBody = ApiClient.getInstance().execute(channelRequest);

            ChannelMoviesParser parser;
            parser = new ChannelMoviesParser(jsonBody, filter);
            // hasMore is always read from this key here, unlike the unpaged branch of
            // AbstractVideoLoader.
            parser.setHasMoreKey("hasMore");


            PagedResult<List<Video>> pagedResult = parser.parseMovies();

            // If parsing throws, control jumps to the catch first, so the anchor and hasMore stay
            // as they were.
            setCacheKey(pagedResult.getAnchor());
            setHasMore(pagedResult.getHasMore());

            if ((data == null) || (data.getValue() == null)) {
                data = new ListResult(new ArrayList());
            }

            data.getValue().addAll(pagedResult.getData());

            // Returns the same held list that later pages and edits change.
            return new ListResult((data == null) ? new ArrayList() : data.getValue());
        }
        catch (Exception e)
        {
            DebugLog.error(e);
            ErrorType loadError = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (loadError == ErrorType.SERVER_RETURN_ERROR) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new ListResult(loadError, serverErrorType);
        }
    }

}
