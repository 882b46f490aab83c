/*
 * Loads the top videos catalog in chunks through CatalogLoader, in the same way as
 * TopStreamsLoader but without marking videos as top. The batch may also carry a PMS settings sync
 * request, or a new subscriptions count request for a signed-in user. After parsing, the online
 * and new subscriptions counts are posted to the counters on the UI thread, and returned settings
 * are passed to PMS.
 */
package ok.android.api.channels;

import android.content.Context;

import org.json.JSONObject;

import ok.android.counters.CounterManager;
import ok.android.counters.CounterType;
import ru.ok.a.p.c.catalog.CatalogRequest;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.api.video.GetNewSubscriptionsCountRequest;
import ru.ok.json.JsonBody;
import ru.ok.net.error.ApiCauseException;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.BatchRequests;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;

public class TopVideosLoader extends CatalogLoader {
    private final PMS pms;
    private final boolean showNewCount;

    public TopVideosLoader(Context context) {
        super(context);
        this.pms = PMS.from(context);
        // Read once at construction, true by default.
        this.showNewCount = pms.getBooleanValue("subscriptions.showNewCount", true);
    }

    @Override
    protected CatalogRequest.CatalogType getSourceType() {
        return CatalogRequest.CatalogType.TOP_VIDEOS;
    }

    @Override
    protected int getLimit() {
        // Uses "chunkSize.first.top" until the loaded list has at least one video, then
        // "chunkSize.top"; both default to 50.
        return (data != null && data.getValue() != null && data.getValue().size() > 0) ? pms.getIntValue("chunkSize.top", 50) : pms.getIntValue("chunkSize.first.top", 50);
    }

    @Override
    protected BatchRequests buildBatch() {
        BatchRequests batch = super.buildBatch();
        // The sync request is added only when periodic sync is off and PMS supplies one.
        if (!this.pms.isPeriodicSyncEnabled()) {
            ParamsRequest request = this.pms.getBatchSyncRequest();
            if (!(request == null)) {
                batch.add(request);
            }
        }
        // The new subscriptions count is requested only with an auth token and the setting
        // enabled.
        if (!AccountUtils.isAuthTokenEmpty(getContext()) && this.showNewCount) {
            GetNewSubscriptionsCountRequest req = new GetNewSubscriptionsCountRequest();
            batch.add(req);
        }
        return batch;
    }

    @Override
    protected void parseResponse(JsonBody response) throws ApiCauseException {
        // Runs first, so the catalog items are parsed before the counts and settings are read from
        // the same response.
        super.parseResponse(response);
        ru.ok.video.parser.responses.CatalogRequest resp = new ru.ok.video.parser.responses.CatalogRequest(response);
        int onlineCount = resp.getOnlineCount();
        int newSubscriptionsCount = resp.getNewSubscriptionsCount();
        // The counters are updated on the UI thread from captured final values.
        ThreadUtil.runOnUiThread(() -> {
            reportCounts(onlineCount, newSubscriptionsCount);

        });
        JSONObject settings = resp.getSettings();
        // Settings are processed only when present in the response.
        if (settings != null) {
            this.pms.processResponse(settings);
        }
    }


    private static void reportCounts(int online, int newSubscriptions) {
        CounterManager.getInstance().setCount(CounterType.LiveStreams, online);
        CounterManager.getInstance().setCount(CounterType.Subscriptions, newSubscriptions);
    }

}
