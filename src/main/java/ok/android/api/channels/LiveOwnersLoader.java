/*
 * Pages through the live-owners section of the channels catalog and appends each page to one
 * cached list. loadLiveOwners batches the catalog request with user and group info requests fed by
 * its owner ids, then parses the body with StreamPageParser. It moves the cache key and the
 * hasMore flag forward, and getCachedOwners returns the list held so far.
 */
package ok.android.api.channels;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.app.channel.StreamPageParser;
import ru.ok.a.p.c.channel.ChannelSection;
import ru.ok.a.p.c.channel.ChannelsCatalogRequest;
import ru.ok.json2.DebugLog;

public class LiveOwnersLoader extends CachedLoader<ListResult<FeedItem>> {
    private final int count;

    @Override
    protected ListResult<FeedItem> getData() {
        return getCachedOwners();
    }

    @Override
    protected ListResult<FeedItem> load() {
        return loadLiveOwners();
    }

    public LiveOwnersLoader(Context context, int count){
        super(context);
        this.count = count;
    }

    protected ListResult<FeedItem> loadLiveOwners(){
        // A count of 0 sends no request. It returns an empty list and leaves the cache key and
        // hasMore untouched.
        if (count == 0) {
            return new ListResult<>(new ArrayList<>());
        }

        BatchRequests batch = new BatchRequests();
        // Both requests take their ids from the catalog request's owner-id outputs within the same
        // batch.
        UserInfoRequest userRequest = new UserInfoRequest(new RequestParamWriter(new SupplierRequest("video.getChannelsCatalog.channel_owner_user_ids")), false, ChannelFields.USER_FIELDS);
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(new RequestParamWriter(new SupplierRequest("video.getChannelsCatalog.channel_owner_group_ids")), ChannelFields.GROUP_FIELDS);

        boolean hasMore = false;

        // The cache key is null on the first call and holds the stored anchor afterwards, so each
        // call asks for the next page.
        ChannelsCatalogRequest request = new ChannelsCatalogRequest(count, getCacheKey(), ChannelSection.LIVE_OWNERS, ChannelFields.CHANNEL_FIELDS);
        // addRequestFields is the only step here that puts requests into the batch.
        ChannelFields.addRequestFields(batch, request, userRequest, groupInfoRequest);
        ApiClient client = ApiClient.getInstance();
        try {
            JsonBody body = client.execute(new ApiBatch(batch, "channel_catalog"));
            PagedResult<List<FeedItem>> ownersPaged = StreamPageParser.parsePage(body, "video_getChannelsCatalog_response");
            setCacheKey(ownersPaged.getAnchor());
            // Paging continues only while the anchor is non-empty. Once it is empty, CachedLoader
            // serves the cache without a request.
            hasMore = !TextUtils.isEmpty(ownersPaged.getAnchor());
            setHasMore(hasMore);
            // BaseLoader.deliverResult stores each delivered result in data, so a new list starts
            // when data is unset or holds no list.
            if (data == null || data.getValue() == null) {
                data = new ListResult<>(new ArrayList<>());
            }
            List<FeedItem> cachedOwners = data.getValue();
            // Pages are appended as they come, without removing duplicates.
            cachedOwners.addAll(ownersPaged.getData());

        } catch (ApiException e) {
            DebugLog.error(e);
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new ListResult<>(errorType, serverErrorType);
        }
        return new ListResult<>(data != null ? data.getValue() : new ArrayList<>());
    }

    protected ListResult<FeedItem> getCachedOwners() {
        return new ListResult<>(data != null ? data.getValue() : Collections.<FeedItem>emptyList());
    }
}
