/*
 * Request to block or unblock a user, sent as a SYSTEM message with subtype USER_BLOCK. Two extra
 * flags are optional: each is written only after its setter has been called. Every boolean goes
 * out as the string "true" or "false".
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserBlockRequest extends SystemMessage {
    private final String userId;
    private final boolean block;
    /**
     * Null until set, which keeps the key out of the JSON; the same holds for removeComments.
     */
    private Boolean viewerBlock;
    private Boolean removeComments;

    public UserBlockRequest(String userId, boolean block) {
        super("USER_BLOCK", nextSeq());
        this.userId = userId;
        this.block = block;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("userId", userId);
        // Sent as a string, e.g. block = true gives "block": "true".
        json.put("block", String.valueOf(block));
        if (viewerBlock != null) {
            json.put("viewerBlock", String.valueOf(viewerBlock));
        }
        if (removeComments != null) {
            json.put("removeComments", String.valueOf(removeComments));
        }
        return json;
    }

    public void setViewerBlock(boolean b) {
        viewerBlock = b;
    }

    public void setRemoveComments(boolean b) {
        removeComments = b;
    }
}
