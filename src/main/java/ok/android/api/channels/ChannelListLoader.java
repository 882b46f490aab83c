/*
 * Loads pages of channels, each with its owner details and some movies, and appends them to one
 * cached list. A subclass builds the channel request in createRequest. loadChannels adds
 * user-info, group-info and channel-movies requests that draw their ids from that request's
 * results, runs the batch, parses it with ChannelsParser.parseResponse, and advances the cache key
 * and hasMore flag kept by CachedLoader.
 */
package ok.android.api.channels;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ok.android.api.loader.CachedLoader;
import ok.android.api.loader.LoadError;
import ok.android.api.channels.chunks.ChunkSizeConfig;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorUtils;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelMoviesByIdsRequest;

public abstract class ChannelListLoader extends CachedLoader<ListResult<ChannelItem>> {
    public static int defaultCount = 1;
    final String methodName;
    final String idsKey;
    protected final ChunkSizeConfig chunkSizes;

    public ChannelListLoader(Context context, String ids, String method) {
        super(context);
        methodName = method;
        idsKey = ids;
        // Chunk sizes come from settings. Subclasses call chunkSizes.nextChunkSize() to size each page.
        chunkSizes = ChunkSizeConfig.fromSettings(context);
    }

    protected abstract BaseRequest createRequest(ChannelField... channelFields);

    @Override
    protected ListResult<ChannelItem> getData() {
        return getCachedChannels();
    }

    @Override
    protected ListResult<ChannelItem> load() {
        return loadChannels();
    }

    protected final ListResult<ChannelItem> loadChannels() {
        BaseRequest baseRequest = createRequest(ChannelField.values());
        String fields = VideoUtils.allFields(CatalogLoader.useCatalogBaseUrl);
        // The movies request reads channel ids from the fixed "video.getChannels.channel_ids" key.
        // The owner requests build their keys from baseRequest.getMethod() instead.
        ChannelMoviesByIdsRequest moviesRequest = new ChannelMoviesByIdsRequest(new RequestParamWriter(new SupplierRequest("video.getChannels.channel_ids")), 5, null, fields);
        UserInfoRequest userRequest = new UserInfoRequest(new RequestParamWriter(new SupplierRequest(baseRequest.getMethod() + ".channel_owner_user_ids")), false, UserField.values());
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(new RequestParamWriter(new SupplierRequest(baseRequest.getMethod() + ".channel_owner_group_ids")), GroupField.values());
        // The channel request is added first, ahead of the three requests that take their ids from
        // its output.
        BatchRequests batch = new BatchRequests().add(baseRequest, true).add(userRequest, true).add(groupInfoRequest, true).add(moviesRequest, true);
        ApiClient client = ApiClient.getInstance();
        try {
            JsonBody body = client.execute(new ApiBatch(batch, "channels_by_category_tag"));
            PagedResult<ArrayList<ChannelItem>> channelsPaged = ChannelsParser.parseResponse(body);
            ArrayList<ChannelItem> channels = channelsPaged.getData();

            // The first page becomes the cache, and later pages are appended without removing
            // duplicates.
            if (data == null) {
                data = new ListResult<>(channels);
            } else {
                List<ChannelItem> list = data.getValue();
                list.addAll(channels);
            }

            // hasMore comes from the response flag, and the anchor is "" when the response has
            // none. CachedLoader.isCacheValid needs both a true flag and a non-empty key before it
            // loads again.
            setCacheKey(channelsPaged.getAnchor());
            setHasMore(channelsPaged.getHasMore());

            return new ListResult<>(data.getValue());

        } catch (ApiException | JSONException e) {
            // On failure the list, the key and the flag stay as they were, so the next load
            // retries the same page.
            LoadError loadError = ErrorUtils.toApiError(e);
            return new ListResult<>(loadError.getType(), loadError.getDetails());
        }
    }

    protected final ListResult<ChannelItem> getCachedChannels() {
        return new ListResult<>(data != null ? data.getValue() : new ArrayList<>());
    }
}
