/*
 * Loads the live channels owned by a set of users in one API request, passing the ids as a single
 * comma-joined string. Any failure is logged and yields null.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import org.json.JSONObject;

import ru.ok.app.channel.ChannelListParser;
import ru.ok.api.video.model.channel.Channel2;
import ok.android.api.loader.CachedLoader;
import ok.android.client.ApiClient;

public class UsersLoader extends CachedLoader<List<Channel2>> {

    private ApiClient apiClient;
    private final String joinedUserIds;

    public UsersLoader(Context c, List<String> ids) {
        super(c);
        apiClient = ApiClient.getInstance();
        // For example, ids a and b become "a,b", and an empty list gives an empty string.
        joinedUserIds = TextUtils.join(",", ids);
    }

    @Override
    public List<Channel2> load() {
        // Asks only for each channel's subscriber count, subscribed flag and owner id.
        ChannelsByOwnerRequest request = new ChannelsByOwnerRequest(joinedUserIds, ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.SUBSCRIBER_COUNT, ChannelField.SUBSCRIBED, ChannelField.OWNER_ID);
        try {
            JSONObject body = apiClient.send(request).getJsonObject();
            return ChannelListParser.parsePage(body).getData();
        } catch (Exception e) {
            Log.e("UsersLoader", "Failed to load channels", e);
        }
        return null;
    }
}
