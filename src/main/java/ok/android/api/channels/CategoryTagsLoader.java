/*
 * Loads one ChannelCategory per tag in a single batch: a channel request for each tag plus one
 * translation request for the tag titles, combined by ChannelsParser.parse. Nothing is paged, and
 * getCachedTags returns the last result that BaseLoader stored.
 */
package ok.android.api.channels;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import ok.android.api.loader.BaseLoader;
import ok.android.api.loader.LoadResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorUtils;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.video.model.channel.ChannelCategory;
import ru.ok.a.p.c.channel.ChannelsRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public class CategoryTagsLoader extends BaseLoader<LoadResult<List<ChannelCategory>>> {
    final List<String> tags;
    private final int count;
    private String userId;

    @Override
    protected LoadResult<List<ChannelCategory>> getData() {
        return getCachedTags();
    }

    @Override
    public LoadResult<List<ChannelCategory>> loadInBackground() {
        return loadCategoryTags();
    }

    public CategoryTagsLoader(Context context, List<String> tags, int count) {
        super(context);
        this.tags = tags;
        this.count = count;
        // Read once, so every load uses the account that was current at construction.
        userId = AccountUtils.getUserId(context);
    }

    public final LoadResult<List<ChannelCategory>> loadCategoryTags() {
        BatchRequests batch = new BatchRequests();
        // Tags are added in list order because ChannelsMapper pairs the i-th channel response with
        // the i-th tag. An empty list sends only the translation request and yields no categories.
        for (String cat : tags) {
            batch.add(new ChannelsRequest(userId, count, cat, null, ChannelFields.CHANNEL_FIELDS));
        }
        // Only the language code is sent, for example "en" for an English locale.
        String defaultLocale = Locale.getDefault().getLanguage();

        // keys joins the tags with commas, so ["music","news"] gives "music,news".
        batch.add(new ParamsRequest("translations.getByMarker")
                .addParam("package", "video.tags")
                .addParam("keys", TextUtils.join(",", tags))
                .addParam("locale", defaultLocale));
        ApiClient client = ApiClient.getInstance();
        try {
            JsonBody body = client.execute(new ApiBatch(batch, "channel_categories_tag"));
            List<ChannelCategory> categories = ChannelsParser.parse(body, tags);
            return new LoadResult<>(categories);
        } catch (ApiException | JSONException e) {
            DebugLog.error(e);
            return new LoadResult<>(null, ErrorUtils.toApiError(e));
        }
    }

    protected final LoadResult<List<ChannelCategory>> getCachedTags() {
        return new LoadResult<>(data != null ? data.getValue() : new ArrayList<>());
    }
}
