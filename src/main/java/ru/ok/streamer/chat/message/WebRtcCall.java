/*
 * Call entry read from JSON: call id, caller, state and call time. parse uses strict getters, so a
 * missing or mistyped field throws a JSONException, which is rethrown wrapped in an unchecked
 * RuntimeException. toString shows only the id and the state.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRtcCall {
    public final String callId;
    public final UserInfo user;
    public final CallState state;
    public final long callTimeMs;

    public WebRtcCall(String callId, UserInfo user, CallState state, long callTimeMs) {
        this.callId = callId;
        this.user = user;
        this.state = state;
        this.callTimeMs = callTimeMs;
    }

    public static WebRtcCall parse(JSONObject data) {
        try {
            // Any missing key among userId, userData, callId, state and callTime fails the whole
            // parse.
            String userId = data.getString("userId");
            JSONObject userData = data.getJSONObject("userData");
            UserInfo user = UserInfo.fromJson(userId, userData);
            String callId = data.getString("callId");
            String stateS = data.getString("state");
            // The call's start, as the own calls (CallController) and the list's elapsed time read it.
            long time = data.getLong("callTime");
            // Only the exact string "ACCEPTED" gives ACCEPTED; any other state, including a
            // lowercase one, gives CALLING.
            CallState state = stateS.equals("ACCEPTED") ? CallState.ACCEPTED : CallState.CALLING;
            return new WebRtcCall(callId, user, state, time);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "WRTCCall{" +
                "callId='" + callId + '\'' +
                ", state=" + state +
                '}';
    }

    public enum CallState {
        CALLING, ACCEPTED
    }
}
