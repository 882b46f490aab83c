/*
 * Base for messages sent with type "SYSTEM" and a subtype in "systemType". toJson adds the subtype
 * to the fields written by Message2, and parseSystem builds the matching incoming message from
 * that subtype. An empty subtype is logged when ChatClient.debug is set and yields null; an
 * unknown one yields null without logging.
 */
package ru.ok.streamer.chat.message;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.ChatClient;

public abstract class SystemMessage extends Message2 {
    public final String systemType;

    public SystemMessage(String systemType, int seq) {
        // Every subclass shares the outer type SYSTEM; systemType alone tells the kinds apart,
        // e.g. USER_BLOCK.
        super("SYSTEM", seq);
        this.systemType = systemType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("systemType", systemType);
        return json;
    }

    public static Message2 parseSystem(JSONObject json) {
        // A missing systemType reads as "" and is rejected just below.
        String type = json.optString("systemType");

        if (TextUtils.isEmpty(type)) {
            if (ChatClient.debug)
                Log.e("streamer-chat", String.format("Empty systemType: %s", json));
            return null;
        }

        switch (type) {
            case "ONLINES":
                return OnlinesMessage.fromJson(json);
            case "KARAOKE_SONG":
                return KaraokeMessage.fromJson(json);
            case "STREAM_PAUSE":
                return StreamPauseMessage.parse(json);
            case "LOGIN":
                return LoginMessage.fromJson(json);
            case "NAMES":
                return NamesMessage.fromJson(json);
            case "USER_BLOCK":
                return UserBlockResult.parse(json);
            case "CONNECT":
                return ConnectMessage.fromJson(json);
            case "CALL":
                return CallMessage.fromJson(json);
            case "SCR":
                return ScreenMessage.fromJson(json);
            case "ALIVE":
                return AlikeMessage.fromJson(json);
            case "STREAM_CONT":
                return StreamContMessage.fromJson(json);
            case "ERROR":
                return ErrorMessage.fromJson(json);
            // Unlike an unknown top-level type, an unknown system type is not logged even in
            // debug.
            default:
                return null;
        }
    }
}
