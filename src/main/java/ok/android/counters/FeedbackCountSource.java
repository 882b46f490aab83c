package ok.android.counters;

import ok.android.client.ApiClient;
import ru.ok.feed.channelevent.request.UnreadEventsCountRequest;
import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;

public class FeedbackCountSource implements CountSource {

    @Override
    public int fetch() {

        UnreadEventsCountRequest request = new UnreadEventsCountRequest();
        try {
            JsonBody body = ApiClient.getInstance().executeRequest(request);
            return body.getJsonObject().optInt("count");
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return -1;
    }
}
