/*
 * Turns an incoming chat JSON frame into a typed message by switching on its "type" field.
 * "SYSTEM" frames go on to SystemMessage.parseSystem, which switches again on "systemType". A
 * frame with no type or an unknown type yields null, logged only when ChatClient.debug is set.
 */
package ru.ok.streamer.chat.message;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import ru.ok.streamer.chat.ChatClient;
import ru.ok.streamer.annotation.Annotation;
import ru.ok.streamer.annotation.PollQuestionStatsAnnotation;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;

public final class MessageParser {
    public static Message2 parse(JSONObject json) {
        // optString returns "" for a missing type, which the isEmpty check below rejects.
        String type = json.optString("type");

        if (TextUtils.isEmpty(type)) {
            if (ChatClient.debug)
                Log.e("streamer-chat", String.format("type field is absent: %s", json));
            return null;
        }

        // Several names, such as KARAOKE_SONG, SCR, STREAM_CONT and USER_BLOCK, also appear as
        // system types; at this top level USER_BLOCK gives UserBlockMessage, while as a system
        // type it gives UserBlockResult.
        switch (type) {
            case "TEXT":
                return TextMessage.parse(json);
            case "TYPING":
                return TypingMessage.parse(json);
            case "SYSTEM":
                return SystemMessage.parseSystem(json);
            case "MSG_DEL":
                return DeleteMessage.fromJson(json);
            case "STREAM_END":
                return StreamEndMessage.parse(json);
            case "STREAM_PAUSE":
                return StreamPauseMessage.parse(json);
            case "STREAM_REFRESH":
                return StreamRefreshMessage.parse(json);
            case "LIKE":
                return LikeMessage.fromJson(json);
            case "ANNOTATION":
                return Annotation.parse(json);
            case "MSG_BLOCK":
                return MessageBlockMessage.fromJson(json);
            case "STREAM_CONT":
                return StreamContMessage.fromJson(json);
            case "ORIENTATION":
                return OrientationMessage.fromJson(json, false);
            case "SCR":
                return ScreenMessage.fromJson(json);
            case "ALIKE":
                return AlikeMessage.fromJson(json);
            case "DELETE_ACTIVITY":
                return DeleteActivityMessage.fromJson(json);
            case "DONATE_STATUS":
                return DonateStatus.fromJson(json);
            case "DONATE":
                return Donate.fromJson(json);
            case "KARAOKE_SONG":
                return KaraokeMessage.fromJson(json);
            case "ANNOTATION_POLL_QUESTION_STATS":
                return PollQuestionStatsAnnotation.parse(json);
            case "USER_BLOCK":
                return UserBlockMessage.parse(json);
            default:
                // Unknown types are dropped; only debug builds of the log show them.
                if (ChatClient.debug)
                    Log.e("streamer-chat", String.format("Type %s doesn't recognized: %s", type, json));
                return null;
        }
    }
}
