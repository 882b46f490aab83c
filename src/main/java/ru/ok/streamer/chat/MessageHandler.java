/*
 * Callback that receives one raw chat JSON object per handleMessage call.
 */
package ru.ok.streamer.chat;

import org.json.JSONObject;

public interface MessageHandler {
    void handleMessage(JSONObject obj);
}
