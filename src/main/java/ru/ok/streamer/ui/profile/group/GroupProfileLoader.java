/*
 * Fetches a group's profile and its live channel in one batched API call, run on the loader's
 * background thread, and returns them as GroupProfileData or null. loadInBackground delegates to
 * loadGroupProfile, which builds a group info request and a channels-by-owner request for the same
 * id and sends them as the "profile_group" batch. It parses the group_getInfo_response array and
 * the video_getChannel_response object and takes the first element of each. An empty group list or
 * any exception yields null, which both callers ignore.
 */
package ru.ok.streamer.ui.profile.group;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.geo.PagedResult;
import ru.ok.model.SimpleUser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest.ChannelType;
import ru.ok.json2.DebugLog;

public final class GroupProfileLoader extends BaseLoader {
    private final String groupId;

    @Override
    public Object loadInBackground() {
        return loadGroupProfile();
    }

    /**
     * Protected, so it is built from this package, as the activity and fragment do.
     */
    protected GroupProfileLoader(Context context, String groupId) {
        super(context);
        this.groupId = groupId;
    }

    public GroupProfileData loadGroupProfile() {
        // Requests only the fields the screens use: id, name, avatar, member count, country, city
        // and main photo.
        final GroupInfoRequest groupRequest = new GroupInfoRequest(new StringParamWriter(groupId),
                GroupField.UID,
                GroupField.NAME,
                GroupField.AVATAR,
                GroupField.MEMBERS_COUNT,
                GroupField.COUNTRY,
                GroupField.CITY,
                GroupField.GROUP_MAIN_PHOTO);

        final ChannelsByOwnerRequest channelRequest = new ChannelsByOwnerRequest(null,
                new StringParamWriter(groupId),
                ChannelType.LIVE,
                ChannelField.SUBSCRIBED,
                ChannelField.SUBSCRIBER_COUNT,
                ChannelField.TOTAL_MOVIES);

        // Both requests travel in one call; each answer is read from the response object under its
        // own key.
        final ApiBatch batch = new ApiBatch(new BatchRequests().add(groupRequest)
                .add(channelRequest),
                "profile_group");

        try {
            final JsonBody body = ApiClient.getInstance().execute(batch);
            final JSONObject object = body.getJsonObject();
            final JSONArray groupJson = object.getJSONArray("group_getInfo_response");
            DebugLog.debugFormat("Response: %s", body);

            final List<SimpleUser> groups = GroupInfoParser.parse(groupJson);
            // With no group, the channel part is not parsed at all.
            if (groups.isEmpty()) {
                DebugLog.error("Groups array is empty");
                return null;
            }

            // A missing channel key throws and is caught below, so the whole profile becomes null,
            // not just the channel.
            final PagedResult<List<Channel2>> channels = ChannelListParser.parsePage(object.getJSONObject(
                    "video_getChannel_response"));

            /*empty channel is OK*/
            final Channel2 channel = !channels.getData().isEmpty() ? channels.getData()
                    .get(0) : new Channel2(null, null, null, null, null, 0, 0, false, 0, null, null, null);
            // Only the first group and first channel are used.
            return new GroupProfileData(groups.get(0), channel);
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return null;
    }
}
