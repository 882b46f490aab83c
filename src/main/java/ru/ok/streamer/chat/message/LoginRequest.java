/*
 * Builds the outgoing "LOGIN" request with a fresh seq. toJson adds the login string, a fixed
 * clientType of "STREAMER", and an appData object holding appId and version. The counts and the
 * lite flag go out as strings.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequest extends SystemMessage {
    public final String loginString;
    public final int historyCount;
    public final int donatesHistoryCount;
    private final boolean lite;
    private final long appId;
    private final String version;

    public LoginRequest(String loginString, int historyCount, int donatesHistoryCount, boolean lite, long appId, String version) {
        super("LOGIN", nextSeq());
        this.loginString = loginString;
        this.historyCount = historyCount;
        this.donatesHistoryCount = donatesHistoryCount;
        this.lite = lite;
        this.appId = appId;
        this.version = version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject js = super.toJson();
        js.put("loginString", loginString);
        js.put("clientType", "STREAMER");
        // Counts of 0 or less are left out entirely: historyCount 0 sends no "historyCount" key,
        // while 20 sends "historyCount":"20".
        if (historyCount > 0) js.put("historyCount", String.valueOf(historyCount));
        if (donatesHistoryCount > 0) js.put("donatesHistoryCount", String.valueOf(donatesHistoryCount));
        js.put("lite", String.valueOf(lite));

        JSONObject appData = new JSONObject();
        // Unlike the top-level values, appId is put as a JSON number, not a string.
        appData.put("appId", appId);
        appData.put("version", version);
        js.put("appData", appData);
        return js;
    }
}
