/*
 * Top-level USER_BLOCK notice with seq 0 that carries only the blocked flag.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class UserBlockMessage extends Message2 {
    public final boolean blocked;

    public UserBlockMessage(boolean blocked) {
        super("USER_BLOCK", 0);
        this.blocked = blocked;
    }

    public static UserBlockMessage parse(JSONObject json) {
        // A missing "block" key reads as false.
        boolean blocked = json.optBoolean("block", false);
        return new UserBlockMessage(blocked);
    }
}
