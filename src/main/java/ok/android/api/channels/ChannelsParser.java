package ok.android.api.channels;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.api.video.model.channel.ChannelCategory;

public class ChannelsParser {
    /**
     * Builds a tag-to-title map and falls back to the tag itself when no translation exists.
     */
    public static List<ChannelCategory> parse(JsonBody body, List<String> tags) throws JSONException {
        JSONObject respObj = body.getJsonObject();
        // This key belongs to the translations.getByMarker request that CategoryTagsLoader adds to
        // the same batch.
        JSONObject translatesResp = respObj.optJSONObject("translations_getByMarker_response");
        JSONObject translations = translatesResp.optJSONObject("translations");
        Map<String, String> tagsMap = new HashMap<>();
        for (String tag : tags) {
            String localized = translations.optString(tag, null);
            if (localized == null) {
                tagsMap.put(tag, tag);
            } else {
                tagsMap.put(tag, localized);
            }
        }
        ChannelsMapper mapper = new ChannelsMapper(tags, tagsMap);

        // The mapper pairs tags with entries of this array by position, so both must be in the
        // same order.
        return mapper.parseChannels(respObj.optJSONArray("video_getChannels_response"));
    }
}
