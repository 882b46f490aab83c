/*
 * Models a "CALL" system message read from server JSON. fromJson always copies "seq" and "userId".
 * When a "data" object is present, it maps data's "type" string to a CallType and stores "key" as
 * key and "server" as url. Without "data", only seq is kept: uid, key and url stay null and
 * callType stays Unknown.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class CallMessage extends SystemMessage {
    public String key;
    public String url;
    public String uid;

    /**
     * Stays Unknown when the JSON had no "data" object or an unrecognised type string.
     */
    public CallType callType = CallType.Unknown;

    public CallMessage(int seq) {
        super("CALL", seq);
    }

    public CallMessage(int seq, CallType callType, String streamKey, String callServer, String uid) {
        super("CALL", seq);
        this.key = streamKey;
        this.url = callServer;
        this.callType = callType;
        this.uid = uid;
    }


    public static Message2 fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        JSONObject data = json.optJSONObject("data");
        String uid = json.optString("userId");

        if (data != null) {
            CallType callType = parseCallType(data.optString("type"));
            String streamKey = data.optString("key");
            String callServer = data.optString("server");
            return new CallMessage(seq, callType, streamKey, callServer, uid);
        } else {
            return new CallMessage(seq);
        }
    }

    /**
     * Matching is exact and case sensitive, so "Call" or "online" fall through to Unknown, as does
     * any unlisted string. optString yields an empty string for a missing key, which also maps to
     * Unknown.
     */
    private static CallType parseCallType(String type) {
        switch (type) {
            case "call":
                return CallType.Call;
            case "ONLINE":
                return CallType.ONLINE;
            case "OFFLINE":
                return CallType.OFFLINE;
            case "alive":
                return CallType.alive;
            case "hangup":
                return CallType.Hangup;
            case "accept":
                return CallType.Accept;
            case "reject":
                return CallType.Reject;
        }
        return CallType.Unknown;
    }

    public enum CallType {
        Accept,
        Reject,
        Call,
        ONLINE,
        OFFLINE,
        Hangup,
        alive,
        Unknown,
    }

    @Override
    public String toString() {
        return "WMessageCall{" +
                "key='" + key + '\'' +
                ", url='" + url + '\'' +
                ", callType=" + callType +
                ", uid='" + uid + '\'' +
                '}';
    }

}
