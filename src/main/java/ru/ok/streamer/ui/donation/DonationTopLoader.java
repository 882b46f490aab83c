/*
 * Fetches one page of a video's donation top in a single API batch and turns it into ranked items,
 * appending each page to the result of the previous load. The batch runs the top request plus
 * user-info and live-channel requests whose user ids are supplied from the top request's user_ids,
 * so names, avatars and subscriber counts can be matched by user id. Paging state lives in the
 * base loader: getCacheKey supplies the anchor sent with the request, and after a successful page
 * setCacheKey stores the response's anchor and setHasMore stores its flag. A failure returns the
 * previous data unchanged, or an empty result with no user item.
 */
package ru.ok.streamer.ui.donation;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.CachedLoader;
import ok.android.client.ApiClient;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.net.error.ApiException;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.app.channel.ChannelParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.log.Logger;
import ru.ok.api.donation.parser.DonationParser;
import ru.ok.video.donate.GetDonatesTopRequest;
import ru.ok.model.donate.DonationSummary;
import ru.ok.model.donate.Period;
import ru.ok.streamer.account.AccountUtils;

public final class DonationTopLoader extends CachedLoader<DonationTopLoader.LoadResult> {

    private final Period topType;
    private final String vid;
    /**
     * The current account's id, read once at construction; an entry with this uid becomes the
     * result's myItem.
     */
    private final String myUid;

    public DonationTopLoader(Context context, Period topType, String vid) {
        super(context);
        this.topType = topType;
        this.vid = vid;
        this.myUid = AccountUtils.getUserId(context);
    }

    @Override
    public DonationTopLoader.LoadResult load() {
        return loadDonations();
    }

    public DonationTopLoader.LoadResult loadDonations() {
        ApiClient client = ApiClient.getInstance();
        try {

            // Asks for 20 entries from getPageSize, starting at the anchor saved from the previous
            // page.
            GetDonatesTopRequest getTop = new GetDonatesTopRequest(topType, vid, getCacheKey(), getPageSize());
            // Both follow-up requests take their user ids from the top request's user_ids output
            // within the same batch.
            UserInfoRequest loadUserInfo = new UserInfoRequest(new RequestParamWriter(new SupplierRequest("video.getDonatesTop.user_ids")), false,
                    UserField.UID, UserField.FIRST_NAME, UserField.LAST_NAME, UserField.PIC_190x190);
            ChannelsByOwnerRequest getChannels = new ChannelsByOwnerRequest(new RequestParamWriter(new SupplierRequest("video.getDonatesTop.user_ids")),
                    null, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.SUBSCRIBER_COUNT, ChannelField.OWNER_ID);

            BatchRequests batch = new BatchRequests();
            batch.add(getTop);
            batch.add(loadUserInfo);
            batch.add(getChannels);

            JSONObject result = client.execute(new ApiBatch(batch, "donation_top")).getJsonObject();
            DonationSummary topResult = DonationParser.parseDonatesTop(result.optJSONObject("video_getDonatesTop_response"));
            // A missing or unparsable top response keeps whatever was loaded before and leaves the
            // anchor and hasMore unchanged.
            if (topResult  == null) {
                return getData() != null ? getData() : new LoadResult(Collections.emptyList(), null);
            }
            // getJSONArray throws when the user response is missing, and the catch below turns
            // that into returning the previous data.
            Map<String, User> userInfo = UserListParser.parseUserMap(result.getJSONArray("users_getInfo_response"));
            Map<String, Channel2> channels = parseChannels(result.optJSONObject("video_getChannel_response"));

            List<TopItem> items = new ArrayList<>();
            TopItem myItem = null;
            // Starts from the earlier pages so each result holds the whole list; a myItem found
            // earlier is kept unless this page contains the user again.
            if (getData() != null) {
                items.addAll(getData().items);
                myItem = getData().myItem;
            }
            if (topResult.entries != null) {
                // Ranks continue across pages in response order: after 20 loaded items, the first
                // entry of the next page gets rank 21.
                int rank = items.size();
                for (DonationSummary.DonationEntry item : topResult.entries) {
                    Channel2 channel = channels.get(item.userId);
                    User user = userInfo.get(item.userId);

                    // Missing user or channel data still yields an entry, with an empty name, a
                    // null avatar or 0 subscribers.
                    String name = formatName(user);
                    String avatarUrl = user != null ? user.getPhotoUrl() : null;
                    int subscribers = channel != null ? channel.subscribersCount : 0;

                    ++rank;
                    TopItem ti = new TopItem(item.userId, name, avatarUrl, item.amount, subscribers, rank);
                    if (TextUtils.equals(item.userId, this.myUid)) {
                        myItem = ti;
                    }
                    items.add(ti);
                }
            }

            // Stored only on success, so a failed page is retried with the same anchor.
            setHasMore(topResult.hasMore);
            setCacheKey(topResult.anchor);
            return new LoadResult(items, myItem);

        } catch (Exception e) {
            Logger.logException(e);
        }
        return getData() != null ? getData() : new LoadResult(Collections.emptyList(), null);
    }

    private static Map<String, Channel2> parseChannels(JSONObject json) throws JSONException, ApiException {
        Map<String, Channel2> result = new HashMap<>();
        JSONArray channelsArray = json != null ? json.optJSONArray("channels") : null;
        if (channelsArray != null) {
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelParams = channelsArray.getJSONObject(i);
                if (channelParams != null) {
                    Channel2 channel = new ChannelParser(channelParams).parse();
                    // Keyed by owner id to match channels to donors; a later channel with the same
                    // owner replaces an earlier one.
                    result.put(channel.ownerId, channel);
                }
            }
        }
        return result;
    }

    /**
     * Joins the non-empty names with one space: "Ann" and "Lee" give "Ann Lee", "Ann" alone gives
     * "Ann", and a null user gives "". UserParser's User holds the first name in surname and the
     * last name in pictureUrl (name is the full name), as UserView reads them.
     */
    private static String formatName(User userInfo) {
        StringBuilder name = new StringBuilder();
        boolean emptyFirstName = TextUtils.isEmpty(userInfo != null ? userInfo.firstName : null);
        boolean emptyLastName = TextUtils.isEmpty(userInfo != null ? userInfo.lastName : null);
        if (!emptyFirstName) {
            name.append(userInfo.firstName);
        }
        if (!emptyFirstName && !emptyLastName) {
            name.append(" ");
        }
        if (!emptyLastName) {
            name.append(userInfo.lastName);
        }
        return name.toString();
    }

    private int getPageSize() {
        return 20;
    }

    /**
     * items is the whole list loaded so far; myItem is the current user's entry, or null if no
     * loaded page contained it.
     */
    public final static class LoadResult {

        private LoadResult(List<TopItem> items, TopItem myItem) {
            this.myItem = myItem;
            this.items = items;
        }

        public final TopItem myItem;
        public final List<TopItem> items;
    }

    public final class TopItem {
        private TopItem(String uid, String name, String avatarUrl, long amount, int subscribers, int rank) {
            this.uid = uid;
            this.name = name;
            this.avatarUrl = avatarUrl;
            this.amount = amount;
            this.subscribers = subscribers;
            this.rank = rank;
        }
        public final String uid;
        public final String name;
        public final String avatarUrl;
        public final long amount;
        public final int subscribers;
        public final int rank;
    }
}
