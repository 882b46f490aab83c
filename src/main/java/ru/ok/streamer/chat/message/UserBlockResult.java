/*
 * Reply to a USER_BLOCK system request, keeping the frame's seq (0 if missing) and its success
 * flag (false if missing).
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class UserBlockResult extends SystemMessage {
    public final boolean success;

    public UserBlockResult(int seq, boolean success) {
        super("USER_BLOCK", seq);
        this.success = success;
    }

    public static UserBlockResult parse(JSONObject json) {
        int seq = json.optInt("seq");
        boolean success = json.optBoolean("success");
        return new UserBlockResult(seq, success);
    }
}
