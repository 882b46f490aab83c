/*
 * Declares which fields are asked for when loading channels and their owning users and groups, and
 * puts the three matching requests into one batch. Callers pass in requests built with these
 * arrays, so the batch's channel response can be joined with user and group details.
 */
package ok.android.api.channels;

import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.BatchRequests;

public class ChannelFields {

    /**
     * Group details shown next to a channel, asked for through GroupInfoRequest; COUNTRY is listed
     * twice here.
     */
    public static final GroupField[] GROUP_FIELDS = new GroupField[]{ GroupField.NAME,
            GroupField.AVATAR,
            GroupField.GROUP_MAIN_PHOTO, GroupField.UID,
            GroupField.MEMBERS_COUNT, GroupField.COUNTRY,
            GroupField.PRIVATE, GroupField.CITY, GroupField.COUNTRY };

    /**
     * User details for channels whose owner is a user, including two picture sizes, location and
     * age.
     */
    public static final UserField[] USER_FIELDS = new UserField[]{
            UserField.UID,
            UserField.NAME,
            UserField.PIC_190x190,
            UserField.BIG_PIC,
            UserField.INTERNAL_PIC_ALLOW_EMPTY,
            UserField.LOCATION,
            UserField.AGE};

    /**
     * Channel fields to request. OWNER_ID is what lets ChannelsParser match a channel with its
     * group or user.
     */
    public static final ChannelField[] CHANNEL_FIELDS = new ChannelField[] {
            ChannelField.ID,
            ChannelField.SUBSCRIBED,
            ChannelField.OWNER_ID,
            ChannelField.SUBSCRIBER_COUNT,
            ChannelField.IMAGE_URL,
            ChannelField.MOVIES_SYSTEM_TAGS,
            ChannelField.MOVIES_TAGS,
            ChannelField.PROVIDER,
            ChannelField.TAGS,
            ChannelField.TITLE,
            ChannelField.TYPE,
            ChannelField.TOTAL_VIEWS,
            ChannelField.LIVE_MOVIE,
            ChannelField.TOTAL_MOVIES,
    };
    /**
     * Adds the channel, user and group requests to the batch in that order; the batch is only
     * filled here, and the caller still has to send it.
     */
    static void addRequestFields(BatchRequests requests, BaseRequest channelRequest, UserInfoRequest usersRequest, GroupInfoRequest groupsRequest) {
        requests.add(channelRequest);
        requests.add(usersRequest);
        requests.add(groupsRequest);
    }
}
