/*
 * Turns a stream info response into a ShareInfo holding the video id, the stream key, an ordered
 * server list and optional chat details. Every field is read with an opt method, so absent keys
 * give defaults rather than errors. Chat details are attached only when both the chat server and
 * the login string are present.
 */
package ru.ok.video.stream;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.json2.DebugLog;

public class StreamInfoParser {

    /**
     * The class has no fields, so this one instance can be reused for every response.
     */
    public static final StreamInfoParser INSTANCE = new StreamInfoParser();

    public ShareInfo parseStreamInfo(JsonBody response) throws ApiCauseException {
        try {
            final JSONObject json = response.getJsonObject();

            DebugLog.debugFormat("get stream parse %s", json);

            // optString returns "" for a missing key, so the id, the stream key and the server
            // never come back as null.
            final String vid = json.optString("id");

            final String streamKey = json.optString("streamKey");
            final String streamServer = json.optString("streamServer");
            final JSONArray altStreamServersJson = json.optJSONArray("altStreamServers");

            final List<String> streamServers = new ArrayList<>(10);
            // The primary server goes first even when it is "", so the list is never empty. For
            // example, streamServer "a" with altStreamServers ["b","c"] gives [a, b, c]; with no
            // key present it gives [""].
            streamServers.add(streamServer);
            if (null != altStreamServersJson) {
                for (int i = 0; i < altStreamServersJson.length(); ++i) {
                    // optString converts non-string elements to text instead of rejecting them.
                    final String server = altStreamServersJson.optString(i);
                    streamServers.add(server);
                }
            }

            final String chatServer = json.optString("chat_server");
            final String loginString = json.optString("login_string");
            // The flag defaults to false when ok_donates_support is absent.
            final boolean okDonations = json.optBoolean("ok_donates_support", false);
            // Both values must be non-empty: a chat_server without a login_string gives a null
            // VideoInfo. The other VideoInfo fields are filled with zeros and nulls.
            VideoInfo videoInfo = !TextUtils.isEmpty(chatServer) && !TextUtils.isEmpty(loginString) ?
                    new VideoInfo(0L, 0L, null, null, chatServer, loginString, 0, okDonations) : null;

            return new ShareInfo(vid, streamKey, streamServers, videoInfo);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get stream info from JSON result: %s", response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }

}
