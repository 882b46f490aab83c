package ru.ok.streamer.ui.profile.group;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.api.loaders.ApiLoader;
import ok.android.client.ApiClient;

import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.groups.requests.info.GroupInfoField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.api.request.batch.BatchApiRequest;
import ru.ok.api.request.batch.BatchApiRequestBuilder;
import ru.ok.api.request.param.ValueParam;
import ru.ok.api.response.JsonResponse;
import ru.ok.api.result.ResultHolder;
import ru.ok.api.video.parsers.channel.ChannelParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.api.video.requests.channel.GetChannelRequest;
import ru.ok.log.Logger;
import ru.ok.model.groups.Group;
import ru.ok.api.video.model.channel.Channel2;

/**
 * Fetches a group and its live channel in one batch request. Any failure results in null rather
 * than an exception.
 */
public final class GroupInfoLoader extends ApiLoader {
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
        GroupInfoRequest getGroupRequest =
                new GroupInfoRequest(
                        new ValueParam(groupId),
                        GroupInfoField.UID, GroupInfoField.NAME, GroupInfoField.AVATAR, GroupInfoField.MEMBERS_COUNT,
                        GroupInfoField.COUNTRY, GroupInfoField.CITY, GroupInfoField.GROUP_MAIN_PHOTO);

        GetChannelRequest getChannelRequest =
                new GetChannelRequest(
                        null,
                        new ValueParam(groupId),
                        GetChannelRequest.ChannelType.LIVE,
                        ChannelField.SUBSCRIBED, ChannelField.SUBSCRIBER_COUNT,
                        ChannelField.TOTAL_MOVIES
                );

        // Both requests go in one batch labelled "profile_group". Their answers are read below
        // under "group_getInfo_response" and "video_getChannel_response".
        BatchApiRequest request =
                new BatchApiRequest(
                        new BatchApiRequestBuilder().add(getGroupRequest).add(getChannelRequest),
                        "profile_group"
                );

        try {
            JsonResponse result = ApiClient.getInstance().execute(request);
            JSONObject json = result.getJson();
            JSONArray groupListJson = json.getJSONArray("group_getInfo_response");

            Logger.log("Response: %s", result);
            List<Group> groups = GroupInfoParser.parse(groupListJson);

            // With no group there is nothing to show, so the channel part is not parsed at all.
            if (groups.isEmpty()) {
                Logger.log("Groups array is empty");
                return null;
            }

            JSONObject channelJsonObject = json.getJSONObject("video_getChannel_response");
            ResultHolder<List<Channel2>> channelInfoList = ChannelParser.parse(channelJsonObject);
            // Without channel data an empty channel stands in, so the profile still shows.
            Channel2 channelInfo =
                    channelInfoList.getResult().isEmpty()
                            ?
                            new ChannelInfo(null, null, null, null, null, 0, 0, false, 0, null, null, null)
                            :
                            channelInfoList.getResult().get(0);

            // Only the first group and the first channel are used.
            return new GroupInfo(groups.get(0), channelInfo);
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }
}
