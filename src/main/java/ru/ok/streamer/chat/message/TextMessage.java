/*
 * Incoming chat text with its server id, author and seq. parse rejects a frame that names neither
 * a user nor a group author. Equality and hashing go by msgId when it is not empty and by identity
 * otherwise.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class TextMessage extends Message2 {
    public final String msgId;
    public final String text;
    public final UserInfo user;
    public final GroupInfo group;
    public boolean flagged;

    private TextMessage(int seq, String msgId, String text, UserInfo user, GroupInfo group) {
        super("TEXT", seq);
        this.text = text;
        this.user = user;
        this.group = group;
        this.msgId = msgId;
        this.flagged = false;
    }

    public static TextMessage parse(JSONObject json) {
        // A missing seq reads as 0.
        int seq = json.optInt("seq");
        String text = json.optString("text");
        UserInfo user = UserInfo.fromJson(json.optString("userId"), json.optJSONObject("userInfo"));
        GroupInfo group = GroupInfo.parse(json.optJSONObject("groupInfo"));
        String msgId = json.optString("msgId");
        // With neither author the message is dropped; the caller gets null instead of a message.
        if (user == null && group == null) {
            return null;
        }
        return new TextMessage(seq, msgId, text, user, group);
    }

    /** One message (by its server id) counts once, so a login's history adds no copies of texts already shown. */
    @Override
    public boolean equals(Object o) {
        return o instanceof TextMessage && !msgId.isEmpty() ? msgId.equals(((TextMessage) o).msgId) : o == this;
    }

    @Override
    public int hashCode() {
        // Matches equals: two messages with the same non-empty msgId hash alike, and an empty id
        // falls back to the identity hash.
        return msgId.isEmpty() ? super.hashCode() : msgId.hashCode();
    }
}
