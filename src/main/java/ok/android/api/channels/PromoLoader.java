/*
 * Fetches the first page of two channels-catalog sections, live recommendations and live owners,
 * in one batch. Both are kept as the two lists of one ChannelMovieResult, and
 * ChannelsCatalogParser.loadChannelsCatalog returns them as a Pair. No paging state is kept, so
 * every load starts again from the top.
 */
package ok.android.api.channels;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.video.parser.responses.ChannelsCatalogParser;
import ru.ok.a.p.c.channel.ChannelSection;
import ru.ok.a.p.c.channel.ChannelsCatalogRequest;
import ru.ok.json2.DebugLog;

/**
 * Loads recommended streams and owner streams in one batch. Every successful call replaces the
 * cached lists.
 */
public class PromoLoader extends BaseLoader<ChannelMovieResult> {

    private final int ownersCount;
    /**
     * Sent as the page size of the recommendations request, while ownersCount sizes the owners
     * request.
     */
    private final int recomCount;

    @Override
    protected ChannelMovieResult getData() {
        return getCachedPromo();
    }

    @Override
    public ChannelMovieResult loadInBackground() {
        return loadPromo();
    }

    public PromoLoader(Context context, int ownersCount, int recomCount) {
        super(context);
        this.ownersCount = ownersCount;
        this.recomCount = recomCount;
    }

    public ChannelMovieResult loadPromo() {
        BatchRequests batch = new BatchRequests();
        UserInfoRequest userRequest = new UserInfoRequest(new RequestParamWriter(new SupplierRequest("video.getChannelsCatalog.channel_owner_user_ids")), false, ChannelFields.USER_FIELDS);
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(new RequestParamWriter(new SupplierRequest("video.getChannelsCatalog.channel_owner_group_ids")), ChannelFields.GROUP_FIELDS);

        // Both requests pass a null anchor, so each call asks for the first page of each section.
        ChannelsCatalogRequest recomRequest = new ChannelsCatalogRequest(this.recomCount, null, ChannelSection.LIVE_RECOM, ChannelFields.CHANNEL_FIELDS);
        ChannelsCatalogRequest ownersRequest = new ChannelsCatalogRequest(ownersCount, null, ChannelSection.LIVE_OWNERS, ChannelFields.CHANNEL_FIELDS);
        // The same user and group request objects, fed by the catalog's owner ids, go with both
        // catalog requests. addRequestFields is the only step that fills the batch.
        ChannelFields.addRequestFields(batch, recomRequest, userRequest, groupInfoRequest);
        ChannelFields.addRequestFields(batch, ownersRequest, userRequest, groupInfoRequest);
        ApiClient client = ApiClient.getInstance();
        try {
            JsonBody body = client.execute(new ApiBatch(batch, "channel_catalog_promo"));
            Pair result = ChannelsCatalogParser.loadChannelsCatalog(body);

            // Each call loads the first page again, so the cache lists are created anew.
            data = new ChannelMovieResult(new ArrayList<>(), new ArrayList<>());
            // The Pair's first list goes to movies and its second to moreMovies. The raw casts
            // accept any Collection in either slot.
            data.getValue().movies.addAll((Collection) result.first);
            data.getValue().moreMovies.addAll((Collection) result.second);

        } catch (ApiException e) {
            // On failure data is left as it was, so getCachedPromo still returns the last result
            // held.
            DebugLog.error(e);
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }
            return new ChannelMovieResult(errorType, serverErrorType);
        }
        // The returned result is a new ChannelMovieResult built from the cached lists.
        return new ChannelMovieResult(data != null ? data.getValue().movies : Collections.emptyList(),
                data != null ? data.getValue().moreMovies : Collections.emptyList());
    }

    protected ChannelMovieResult getCachedPromo() {
        // Returns the held result itself. Since BaseLoader.deliverResult stores each delivered
        // result, this may be the last delivered error result.
        return data != null ? data : ChannelMovieResult.empty();
    }
}
