/*
 * Loads the content stream page by page and keeps every loaded page in one growing list.
 * fetchFeeds builds a stream request from the stored anchor and a chunk size read from PMS
 * settings. It parses the response, advances the anchor and hasMore flag, and then appends the new
 * items. getCached returns what has built up so far, and remove lets callers drop an item from
 * that list between loads. API failures come back as error results instead of exceptions.
 */
package ok.android.api.a.feeds;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import org.json.JSONException;

import ru.ok.net.error.ApiCauseException;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.a.feed.parse.FeedListParser;
import ru.ok.a.stream.request.StreamGetRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.pms.PMS;

public class FeedLoader extends CachedLoader<ListResult<FeedPage>>
{
    /**
     * Settings source, read for the page size on every fetch.
     */
    private final PMS pms;
    /**
     * Picks the reason sent with the very first request: USER_REQUEST when true, SESSION_START
     * otherwise.
     */
    private final boolean fromUser;

    @Override protected ListResult<FeedPage> getData()
    {
        return getCached();
    }
    @Override protected ListResult<FeedPage> load()
    {
        return fetchFeeds();
    }

    public FeedLoader(Context context, boolean fromUser)
    {
        super(context);
        pms = PMS.from(context);
        this.fromUser = fromUser;
    }

    protected ListResult<FeedPage> fetchFeeds()
    {
        String anchor = getCacheKey();
        StreamGetRequest.ReasonType reason = null;
        // A reason is sent only when neither an anchor nor held data exists, that is on the first
        // load; later pages send null. Example: fromUser true with nothing loaded gives
        // USER_REQUEST.
        if ((anchor == null) &&(data == null))
        {
            reason = fromUser ? StreamGetRequest.ReasonType.USER_REQUEST : StreamGetRequest.ReasonType.SESSION_START;
        }
        // 20 is the fallback value passed to PMS for this key.
        int chunkSize = pms.getIntValue("feed.chunk.size", 20);
        // getCacheKey is read again here and yields the same anchor that was checked above.
        StreamGetRequest request = new StreamGetRequest(chunkSize, "CONTENT,COMMENT", getCacheKey(), true, reason);

        try
        {
            JsonBody jsonBody = ApiClient.getInstance().execute(request);
            List<FeedPage> items;
            PagedResult<List<FeedPage>> paged = parseFeeds(jsonBody);
            if (paged == null)
            {
                return new ListResult(ErrorType.SERVER_RETURN_ERROR, null);
            }

            items = paged.getData();
            // The anchor and hasMore are taken from the parsed page before it is appended. A parse
            // failure returns an error before they are set.
            setHasMore(paged.getHasMore());
            setCacheKey(paged.getAnchor());

            // The held list is created on the first successful page and reused for every later
            // one.
            if ((data == null) || (data.getValue() == null))
            {
                data = new ListResult(new ArrayList());
            }

            data.getValue().addAll(items);
            // Returns the same collected list, so items dropped later through remove also vanish
            // from this result.
            return new ListResult((data == null) ? new ArrayList() : data.getValue());
        }
        catch (ApiException e)
        {
            DebugLog.error(e);
            // Any ApiException becomes an ErrorType. A server subtype is taken only from an error
            // response whose type is SERVER_RETURN_ERROR.
            ErrorType loadError = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if ((loadError == ErrorType.SERVER_RETURN_ERROR) && (e instanceof ErrorResponseException))
            {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new ListResult(loadError, serverErrorType);
        }
    }

    /** Drops a hidden item from the pages loaded so far, so the list the next page delivers leaves it out. */
    public void remove(FeedPage feed)
    {
        if (data != null)
        {
            // List.remove matches by FeedPage equality. Before the first successful load there is
            // nothing to remove.
            data.getValue().remove(feed);
        }
    }

    /**
     * Answers from memory: the collected pages, or an empty list before any load.
     */
    protected ListResult<FeedPage> getCached()
    {
        return new ListResult((data == null) ? Collections.emptyList() : data.getValue());
    }

    /**
     * Parses one page of feed items with its anchor and hasMore flag from the full response
     * object.
     */
    private PagedResult<List<FeedPage>> parseFeeds(JsonBody body)
    {
        try
        {
            FeedListParser parser = new FeedListParser(body.getJsonObject());
            return parser.parse();
        }
        catch (JSONException e)
        {
            DebugLog.error("Unable to get feeds from JSON result");
        }
        catch (ApiCauseException e)
        {
            e.printStackTrace();
        }

        // A parse failure yields no page; the caller reports it as an error.
        return null;
    }
}
