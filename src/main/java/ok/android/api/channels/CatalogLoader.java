/*
 * Loads a video catalog page by page and merges each page into one cached video list. fetchCatalog
 * runs the batch from buildBatch, and then parseResponse moves the cache key to the new anchor and
 * appends the page. Subclasses choose the catalog type and the page size.
 */
package ok.android.api.channels;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.a.movies.ListResult;
import ok.android.api.a.movies.VideoListLoader;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiCauseException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.video.model.Video;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.catalog.CatalogRequest;
import ru.ok.a.p.c.catalog.CatalogRequest.CatalogType;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.pms.PMS;

public abstract class CatalogLoader extends VideoListLoader {
    /**
     * Read once, when the class loads, from the "catalog.base.url" setting, with false as the
     * default. ChannelListLoader also passes it to VideoUtils.allFields.
     */
    public static final boolean useCatalogBaseUrl = PMS.getBoolean("catalog.base.url", false);
    protected abstract CatalogType getSourceType();
    protected abstract int getLimit();

    public CatalogLoader(Context context) {
        super(context);
        getSourceType();
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    public ListResult<Video> load(){
        return fetchCatalog();
    }

    protected BatchRequests buildBatch() {
        CatalogType type = getSourceType();
        String fields = VideoUtils.allFields(useCatalogBaseUrl);
        // The cache key is the paging anchor. It is null on the first call and afterwards holds
        // the anchor stored by the last parse.
        CatalogRequest catalogRequest = new CatalogRequest(getCacheKey(),getLimit(),type, fields);
        // The owner user ids and group ids come from the catalog request's outputs in the same
        // batch.
        UserInfoRequest userRequest = new UserInfoRequest(new RequestParamWriter(new SupplierRequest(catalogRequest.getOwnerIdsMethod())), false, UserField.values());
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(new RequestParamWriter(new SupplierRequest(catalogRequest.getGroupIdsMethod())), GroupField.values());
        return new BatchRequests().add(catalogRequest, true).add(userRequest, true).add(groupInfoRequest, true);
    }

    protected void parseResponse(JsonBody bodyResponse) throws ApiCauseException {
        PagedResult<List<Video>> videos = new ru.ok.video.parser.responses.CatalogRequest(bodyResponse).parseMovies();

        setCacheKey(videos.getAnchor());
        setHasMore(!TextUtils.isEmpty(videos.getAnchor()));

        // BaseLoader.deliverResult stores each delivered result in data, so data may be unset or
        // may hold no list. A fresh list is started in either case.
        if (data == null || data.getValue() == null) {
            data = new ListResult<>(new ArrayList<>());
        }
        List<Video> newMovies = videos.getData();
        List<Video> cachedMovies = data.getValue();
        // Videos already cached, as judged by Video.equals, are dropped before appending. For
        // example, cached [A, B] and page [B, C] leave [A, B, C].
        newMovies.removeAll(cachedMovies);
        cachedMovies.addAll(newMovies);
    }

    public ListResult<Video> fetchCatalog() {
        try {
            DebugLog.debug("Get catalog");
            String cacheKey = getCacheKey();
            // The batch label ends in "_first" only while the cache key is null.
            String description = "catalog_" + getSourceType().value + "_" + (cacheKey == null ? "first" : "other");
            ApiBatch request = new ApiBatch(buildBatch(),description);
            JsonBody bodyResponse = ApiClient.getInstance().execute(request);
            parseResponse(bodyResponse);
            return new ListResult<>(data != null ? data.getValue() : new ArrayList<>());

        } catch (Exception e) {
            DebugLog.error(e, "Error search");
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (errorType == ErrorType.SERVER_RETURN_ERROR) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new ListResult<>(errorType, serverErrorType);
        }
    }
}
