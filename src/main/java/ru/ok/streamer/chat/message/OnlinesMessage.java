/*
 * Parses an "ONLINES" update carrying the current online count; seq is always 0, and a missing
 * count becomes 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class OnlinesMessage extends SystemMessage {

    public final int onlines;

    public OnlinesMessage(int onlines) {
        super("ONLINES", 0);
        this.onlines = onlines;
    }

    public static OnlinesMessage fromJson(JSONObject json) {
        int onlines = json.optInt("onlines");
        return new OnlinesMessage(onlines);
    }

}
