/*
 * Parses a "NAMES" reply carrying anonymous and unique viewer counts plus the named users listed
 * under "userInfos". An absent array gives an empty list, and absent counts give 0.
 */
package ru.ok.streamer.chat.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NamesMessage extends SystemMessage {
    public final int anonCount;
    public final List<UserInfo> users;
    public final int uniqueCount;

    public NamesMessage(int seq, int totalCount, int anonCount, List<UserInfo> users, int uniqueCount) {
        super("NAMES", seq);
        this.anonCount = anonCount;
        this.users = users;
        this.uniqueCount = uniqueCount;
    }

    public static NamesMessage fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        int totalCount = json.optInt("totalCount");
        int anonCount = json.optInt("anonCount");
        int uniqueCount = json.optInt("uniqueCount");

        List<UserInfo> users = new ArrayList<>();
        JSONArray ja = json.optJSONArray("userInfos");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.optJSONObject(i);
                // The user id is read from the element's own "id" key. An entry with an empty id
                // makes UserInfo.fromJson return null, and that entry is left out of users.
                UserInfo userInfo = UserInfo.fromJson(jo.optString("id"), jo);
                if (userInfo != null) {
                    users.add(userInfo);
                }

            }
        }

        return new NamesMessage(seq, totalCount, anonCount, users, uniqueCount);
    }

}
