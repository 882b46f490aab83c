/*
 * Combines a batched response holding user profiles and a live chat block list into one page of
 * blocked users, returning null when a required JSON part raises JSONException.
 */
package ru.ok.api.donation.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.common.PageResult;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.json2.JsonHelper;

public final class LiveChatBlockParser {
    public static PageResult parseLiveChatBlockList(JSONObject json) {
        try {
            List<User> users = UserListParser.parseUsers(json.optJSONArray("users_getInfo_response"));
            // Indexing users by uid makes each lookup below a constant-time map hit; if a uid
            // repeats in the profiles, the later user replaces the earlier one.
            Map<String, User> usersMap = new HashMap();
            for (User user : users) {
                usersMap.put(user.uid, user);
            }
            JSONObject blockListResp = json.getJSONObject("video_getLiveChatBlockList_response");
            String anchor = JsonHelper.getString(blockListResp, "anchor");
            boolean hasMore = JsonHelper.getBoolean(blockListResp, "has_more");
            int total = JsonHelper.getInt(blockListResp, "total_count");
            List<String> uidList = JsonHelper.getStrings(JsonHelper.getJsonArray(blockListResp, "uids"));
            List<User> result = new ArrayList();
            // keep only blocked uids whose user info came back in the batch
            for (String uid : uidList) {
                User user = usersMap.get(uid);
                if (user != null) {
                    result.add(user);
                }
            }
            // The result keeps the order of the uids array, and total comes from total_count
            // rather than the result size, so if 10 uids arrive and only 8 have profiles the page
            // holds 8 users while total keeps the reported value.
            return new PageResult(result, total, anchor, hasMore);
        } catch (JSONException e) {
            return null;
        }
    }
}
