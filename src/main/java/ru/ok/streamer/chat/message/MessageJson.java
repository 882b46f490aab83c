/*
 * Serializes any message to a JSON string, rethrowing JSONException as an unchecked
 * RuntimeException.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;

public class MessageJson {
    public static String toJsonString(Message2 message) {
        try {
            return message.toJson().toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
