package ok.android.counters;

import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.catalog.CatalogRequest;
import ru.ok.json2.DebugLog;

public class OnlineCountSource implements CountSource {

    @Override
    public int fetch() {
        CatalogRequest request = new CatalogRequest(null,
                1, CatalogRequest.CatalogType.TOP_STREAMS, VideoUtils.fieldsOf(new VideoListField[]{VideoListField.ONLINE_VIEWERS}));

        try {
            JsonBody body = ApiClient.getInstance().executeRequest(request);
            return body.getJsonObject().optInt("onlineCount");
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return -1;
    }
}
