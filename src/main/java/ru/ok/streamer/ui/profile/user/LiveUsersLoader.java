/*
 * Loads the live channels owned by a set of users as a background load. The constructor joins the
 * user ids into one comma-separated string. loadInBackground delegates to loadLiveUsers, which
 * sends one request for live channels with subscriber count, subscription flag and owner id. It
 * then parses the response page into a channel list.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.log.Logger;
import ru.ok.api.video.model.channel.Channel2;

public class LiveUsersLoader extends BaseLoader<List<Channel2>> {

    private final String userIds;
    private ApiClient apiClient = ApiClient.getInstance();


    public LiveUsersLoader(Context context, List<String> userIds) {
        super(context);
        this.userIds = TextUtils.join(",", userIds);
    }

    @Override
    public List<Channel2> loadInBackground() {
        return loadLiveUsers();
    }

    public List<Channel2> loadLiveUsers() {
        ChannelsByOwnerRequest request = new ChannelsByOwnerRequest(userIds, ChannelsByOwnerRequest.ChannelType.LIVE,
                ChannelField.SUBSCRIBER_COUNT, ChannelField.SUBSCRIBED, ChannelField.OWNER_ID);
        try {
            return ChannelListParser.parsePage(apiClient.execute(request).getJsonObject()).getData();

        } catch (Exception e) {
            // Any failure in the request or the parsing is logged here, and the method returns
            // null, so callers must handle a null result.
            Logger.error(e);
        }
        return null;
    }
}
