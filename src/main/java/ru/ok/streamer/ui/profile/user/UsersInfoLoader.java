/*
 * Fetches the live channels owned by a list of users in one request, asking for the subscriber
 * count, the subscription state and the owner id. The constructor joins the ids into a
 * comma-separated string, so ["1","2"] becomes "1,2". loadUsers parses the first page of the
 * response, and any exception is logged and gives null.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.json2.DebugLog;

public class UsersInfoLoader extends BaseLoader {

    private final String userIds;
    /**
     * Taken once, when the loader is created.
     */
    private ApiClient client = ApiClient.getInstance();

    @Override
    public Object loadInBackground() {
        return loadUsers();
    }

    public UsersInfoLoader(Context context, List<String> userIds) {
        super(context);
        this.userIds = TextUtils.join(",", userIds);
    }


    public List<Channel2> loadUsers() {
        final ChannelsByOwnerRequest request = new ChannelsByOwnerRequest(userIds,
                ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.SUBSCRIBER_COUNT,
                ChannelField.SUBSCRIBED,
                ChannelField.OWNER_ID
        );


        try {
            final JsonBody response = client.execute(request);
            final JSONObject json = response.getJsonObject();
            // Only the data list of the parsed page is returned; the other page information is
            // dropped.
            return ChannelListParser.parsePage(json).getData();
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return null;
    }
}
