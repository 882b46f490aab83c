/*
 * Base class for video list loaders that fetch videos in one batch together with user and group
 * info. Subclasses supply the videos request through buildRequest. fetch adds user-info and
 * group-info requests, parses the response, stores the anchor and hasMore for the next page, and
 * appends the videos to the held list. setPaged decides how hasMore is worked out, and
 * MoviesGroupLoader and PlaylistLoader set it in their constructors, before any load.
 */
package ok.android.api.a.movies;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.api.video.model.Video;
import ru.ok.video.parser.responses.VideosRequest;
import ru.ok.a.p.video.VideosGetRequest;
import ru.ok.json2.DebugLog;

public abstract class AbstractVideoLoader extends VideoListLoader
{
    /**
     * Name given to the ApiBatch on every fetch.
     */
    final String requestName;
    /**
     * When true, hasMore comes from the response's "hasMore" key; when false, it is derived from
     * whether an anchor came back.
     */
    private boolean paged = false;

    @Override public ListResult<Video> load()
    {
        return fetch();
    }

    protected AbstractVideoLoader(Context context, String requestName)
    {
        super(context);
        this.requestName = requestName;
    }

    public void setPaged(boolean paged)
    {
        this.paged = paged;
    }

    /**
     * Called once per fetch, before the network call, so the request can size its page from data
     * and resume at getCacheKey.
     */
    public abstract VideosGetRequest buildRequest();

    public ListResult<Video> fetch()
    {
        try {
            String name = getClass().getSimpleName();
            DebugLog.debugFormat("%s", name);
            VideosGetRequest videosRequest = buildRequest();
            // These requests take their ids through SupplierRequests rather than fixed values.
            UserInfoRequest userInfoRequest = new UserInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.getVideos.owner_ids")),
                    false, UserField.values());
            GroupInfoRequest groupInfoRequest = new GroupInfoRequest(
                    new RequestParamWriter(new SupplierRequest("video.getVideos.group_ids")), GroupField.values());
            BatchRequests batchRequests =
                    new BatchRequests().add(videosRequest).add(userInfoRequest).add(groupInfoRequest);

            ApiBatch apiBatch = new ApiBatch(batchRequests, requestName);
            JsonBody jsonBody = ApiClient.getInstance().execute(apiBatch);

            VideosRequest parser = new VideosRequest(jsonBody);
            if (paged) {
                parser.setHasMoreKey("hasMore");
            }
            PagedResult<List<Video>> pagedResult = parser.parseMovies();

            // The anchor is stored before hasMore is decided, so both come from the same page.
            setCacheKey(pagedResult.getAnchor());
            // Example: unpaged, an anchor "abc" sets hasMore true, and a null or empty anchor sets
            // it false.
            if (paged) {
                setHasMore(pagedResult.getHasMore());
            } else {
                // without a "hasMore" flag, a returned anchor means there are more pages
                setHasMore(!TextUtils.isEmpty(pagedResult.getAnchor()));
            }

            if ((data == null) || (data.getValue() == null)) {
                data = new ListResult(new ArrayList());
            }

            // Appends to the list held across calls; the first success creates it just above.
            data.getValue().addAll(pagedResult.getData());
            return new ListResult((data == null) ? new ArrayList() : data.getValue());
        }
        catch (Exception e)
        {
            DebugLog.error(e);
            // Any exception becomes an ErrorType, plus a server subtype when the type is
            // SERVER_RETURN_ERROR.
            ErrorType loadError = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (loadError == ErrorType.SERVER_RETURN_ERROR)
            {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException)e);
            }
            return new ListResult(loadError, serverErrorType);
        }
    }

}
