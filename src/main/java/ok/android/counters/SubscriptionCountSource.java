package ok.android.counters;

import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;
import ru.ok.api.video.GetNewSubscriptionsCountRequest;

class SubscriptionCountSource implements CountSource {

    @Override
    public int fetch() {

        GetNewSubscriptionsCountRequest request = new GetNewSubscriptionsCountRequest();
        try {
            JsonBody body = ApiClient.getInstance().executeRequest(request);
            return body.getJsonObject().optInt("count");
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return -1;
    }
}
