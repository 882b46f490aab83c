/*
 * Builds ChannelCategory objects from the per-tag channel responses. Each key is paired with the
 * response entry at the same index and titled from the translations map.
 */
package ok.android.api.channels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.ChannelCategory;

public class ChannelsMapper {
    private final List<String> keys;
    private final Map<String, String> translations;

    public ChannelsMapper(List<String> keys, Map<String, String> translations) {
        this.keys = keys;
        this.translations = translations;
    }

    public List<ChannelCategory> parseChannels(JSONArray categoryChannels) throws JSONException {
        ArrayList<ChannelCategory> categories = new ArrayList<ChannelCategory>();
        int index = 0;
        for (String category : keys) {
            // Entry i belongs to keys.get(i). For example, keys ["music","sport"] with
            // [{channels:[c1]},{channels:[]}] give music with c1 and sport with no channels. A
            // response with fewer entries than keys throws JSONException.
            JSONArray channelsJson = categoryChannels.getJSONObject(index).getJSONArray("channels");
            ArrayList<Channel2> channels = new ArrayList<>();
            for (int i=0;i< channelsJson.length();i++) {
                JSONObject channelJson = channelsJson.getJSONObject(i);
                Channel2 channel = ChannelsParser.parseChannel(channelJson);
                channels.add(channel);
            }
            // A key absent from translations gets a null title. ChannelsParser.parse adds an entry
            // for every tag.
            String title = translations.get(category);
            ChannelCategory channelCategory = new ChannelCategory(category,channels, title);
            categories.add(channelCategory);
            index++;
        }
        return new ArrayList<ChannelCategory>(categories);
    }
}
