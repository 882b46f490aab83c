/*
 * Reads a "CONNECT" notice about one user, with seq fixed at 0. status defaults to "CONNECT" when
 * absent. user comes from UserInfo.fromJson, so it is null when "userInfo" is missing or "userId"
 * is empty.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class ConnectMessage extends SystemMessage {

    public final String status;
    public final UserInfo user;
    public final boolean owner;

    public ConnectMessage(String status, UserInfo user, boolean owner) {
        super("CONNECT", 0);
        this.status = status;
        this.user = user;
        this.owner = owner;
    }

    public static ConnectMessage fromJson(JSONObject json) {
        UserInfo user = UserInfo.fromJson(json.optString("userId"), json.optJSONObject("userInfo"));
        String status = json.optString("status", "CONNECT");
        boolean owner = json.optBoolean("owner");
        return new ConnectMessage(status, user, owner);
    }

    public boolean isConnect() {
        return "CONNECT".equals(status);
    }

    public boolean isDisconnect() {
        return "DISCONNECT".equals(status);
    }

    public boolean isClosed() {
        return "CLOSED".equals(status);
    }

    /**
     * True for "CONNECT" and "DISCONNECT"; "CLOSED" and any other status give false.
     */
    public boolean isActive() {
        return isConnect() || isDisconnect();
    }
}
