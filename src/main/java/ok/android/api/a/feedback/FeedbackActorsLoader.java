/*
 * Loads pages of feed channel events through one batched API call and collects them across calls
 * into the loader's held list. fetchFeedbackActors sends a 20-event events request together with a
 * live-channel request whose parameter is written from a SupplierRequest. It then parses only the
 * events page, appends the items, and moves the stored anchor and hasMore flag forward so the next
 * load asks for the following page. getCached gives the collected list without a network call, and
 * API failures come back as error results rather than exceptions.
 */
package ok.android.api.a.feedback;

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

import ru.ok.feed.channelevent.ChannelEvent;
import ru.ok.feed.channelevent.parser.ChannelEventsParser;
import ru.ok.feed.channelevent.request.FeedEventsRequest;
import ru.ok.net.error.ApiCauseException;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.Direction;
import ru.ok.geo.PagedResult;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.json2.DebugLog;

public class FeedbackActorsLoader extends CachedLoader<ListResult<ChannelEvent>>
{
    @Override protected ListResult<ChannelEvent> getData()
    {
        return getCached();
    }
    @Override protected ListResult<ChannelEvent> load()
    {
        return fetchFeedbackActors();
    }

    public FeedbackActorsLoader(Context context)
    {
        super(context);
    }

    protected ListResult<ChannelEvent> fetchFeedbackActors()
    {
        final BatchRequests batchRequests = new BatchRequests() ;

        // The anchor from getCacheKey picks where this page starts (null on the first load). 20 is
        // the page size, and every event field is requested.
        FeedEventsRequest eventsRequest = new FeedEventsRequest(20, getCacheKey(), Direction.FORWARD,
                FeedEventsRequest.FeedField.values());


        final ChannelsByOwnerRequest allLiveChannelsByOwnerRequest = new ChannelsByOwnerRequest(
                new RequestParamWriter(new SupplierRequest("feedback.get.video_actor_user_ids")), null,
                ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.values());

        batchRequests.add(eventsRequest);
        batchRequests.add(allLiveChannelsByOwnerRequest);
        // Both requests go out in one ApiBatch, so a single JsonBody carries both answers.
        ApiBatch batch = new ApiBatch(batchRequests, "feedback");

        try
        {
            JsonBody jsonBody = ApiClient.getInstance().execute(batch);
            PagedResult<List<ChannelEvent>> paged = parseActors(jsonBody);
            if (paged == null)
            {
                // The response could not be parsed. Paging state and held items stay as they were.
                return new ListResult(ErrorType.SERVER_RETURN_ERROR, null);
            }

            List<ChannelEvent> items = paged.getData();
            // The held list is created on the first successful page; every later page is appended
            // to that same list.
            if ((data == null) || (data.getValue() == null))
            {
                data = new ListResult(new ArrayList());
            }

            data.getValue().addAll(items);
            // Paging state moves forward only after the items are in, so the next load continues
            // from this page's anchor.
            setHasMore(paged.getHasMore());
            setCacheKey(paged.getAnchor());

            // Wraps the same collected list rather than a copy, since Result keeps the reference
            // it is given.
            return new ListResult((data == null) ? Collections.emptyList() : data.getValue());
        }
        catch (ApiException e)
        {
            DebugLog.error(e);
            // Failures are mapped to an ErrorType. The server subtype is filled in only when the
            // server answered with an error response; otherwise it stays null.
            ErrorType loadError = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if ((loadError == ErrorType.SERVER_RETURN_ERROR) && (e instanceof ErrorResponseException))
            {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException)e);
            }
            return new ListResult(loadError, serverErrorType);
        }
    }

    /**
     * Answers from memory: the collected events, or an empty list when no page has loaded yet.
     */
    protected ListResult<ChannelEvent> getCached()
    {
        return new ListResult((data == null) ? Collections.emptyList() : data.getValue());
    }

    /**
     * Turns the batch response into one page of events with its anchor and hasMore flag, using the
     * whole JSON object.
     */
    private PagedResult<List<ChannelEvent>> parseActors(JsonBody body)
    {
        try
        {
            ChannelEventsParser parser = new ChannelEventsParser(body.getJsonObject());
            return parser.parse();
        }
        catch (JSONException e)
        {
            DebugLog.error("Unable to get events from JSON result");
        }
        catch (ApiCauseException e)
        {
            e.printStackTrace();
        }

        // A parse failure yields no page, so the caller can report the error and keep the
        // stored anchor.
        return null;
    }
}
