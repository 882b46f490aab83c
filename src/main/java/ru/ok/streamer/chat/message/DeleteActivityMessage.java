/*
 * Parses a "DELETE_ACTIVITY" event naming a user and a group. Absent "userId" or "groupId" fields
 * become empty strings from optString, and a missing "seq" becomes 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class DeleteActivityMessage extends Message2 {
    private final String userId;
    private final String groupId;

    public DeleteActivityMessage(int seq, String userId, String groupId) {
        super("DELETE_ACTIVITY", seq);
        this.userId = userId;
        this.groupId = groupId;
    }

    public static DeleteActivityMessage fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        String userId = json.optString("userId");
        String groupId = json.optString("groupId");
        return new DeleteActivityMessage(seq, userId, groupId);
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }
}
