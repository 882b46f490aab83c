/*
 * Loads a group's profile and its live channel in the background with one batched API call, then
 * combines the first group and first channel into a GroupInfo. loadInBackground only delegates to
 * loadGroupInfo. It returns null when no group is parsed or when any step throws.
 */
package ru.ok.streamer.ui.profile.group;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;

import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.log.Logger;
import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;

public final class GroupInfoLoader extends BaseLoader {
    /**
     * The same id is passed to both requests, as the group and as the channel owner, so both
     * results describe one group.
     */
    private final String groupId;

    @Override
    public Object loadInBackground() {
        return loadGroupInfo();
    }

    protected GroupInfoLoader(Context context, String groupId) {
        super(context);
        this.groupId = groupId;
    }

    public GroupInfo loadGroupInfo() {
        // Only the listed group fields are requested.
        GroupInfoRequest getGroupRequest =
                new GroupInfoRequest(
                        new StringParamWriter(groupId),
                        GroupField.UID, GroupField.NAME, GroupField.AVATAR, GroupField.MEMBERS_COUNT,
                        GroupField.COUNTRY, GroupField.CITY, GroupField.GROUP_MAIN_PHOTO);

        ChannelsByOwnerRequest getChannelRequest =
                new ChannelsByOwnerRequest(
                        null,
                        new StringParamWriter(groupId),
                        ChannelsByOwnerRequest.ChannelType.LIVE,
                        ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT,
                        ChannelField.TOTAL_MOVIES
                );

        // Batching both requests costs one round trip. Each result comes back under its own key in
        // one JSON object, and those keys are read below.
        ApiBatch request =
                new ApiBatch(
                        new BatchRequests().add(getGroupRequest).add(getChannelRequest),
                        "profile_group"
                );

        try {
            JsonBody result = ApiClient.getInstance().execute(request);
            JSONObject json = result.getJsonObject();
            // getJSONArray throws if the key is absent, so a missing group response ends in the
            // catch block and a null result.
            JSONArray groupListJson = json.getJSONArray("group_getInfo_response");

            Logger.log("Response: %s", result);
            List<SimpleUser> groups = GroupInfoParser.parse(groupListJson);

            // An empty group list gives null before the channel is parsed, just as a failure does.
            if (groups.isEmpty()) {
                Logger.log("Groups array is empty");
                return null;
            }

            // A missing channel key also throws, so the result is null rather than an empty
            // channel.
            JSONObject channelJsonObject = json.getJSONObject("video_getChannel_response");
            PagedResult<List<Channel2>> channelInfoList = ChannelListParser.parsePage(channelJsonObject);
            // Without channel data an empty channel stands in, so the profile still shows.
            Channel2 channelInfo =
                    channelInfoList.getData().isEmpty()
                            ?
                            new Channel2(null, null, null, null, null, 0, 0, false, 0, null, null, null)
                            :
                            channelInfoList.getData().get(0);

            // Only the first group and the first channel are used, and any others are ignored.
            return new GroupInfo(groups.get(0), channelInfo);
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }
}
