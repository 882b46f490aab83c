package ok.android.counters;

import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.a.stream.request.StreamGetRequest;
import ru.ok.json2.DebugLog;

public class ContentCountSource implements CountSource {

    @Override
    public int fetch() {
        StreamGetRequest request = new StreamGetRequest(0, "CONTENT",
                null, false, StreamGetRequest.ReasonType.CACHE_NEW);

        try {
            JsonBody body = ApiClient.getInstance().executeRequest(request);
            return body.getJsonObject().optInt("unread_count");
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return -1;
    }
}
