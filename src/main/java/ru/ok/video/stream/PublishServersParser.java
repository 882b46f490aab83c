/*
 * Collects the url of each entry in the response's servers array into a list of ParcelableString,
 * keeping array order. A malformed entry is logged together with the raw body. That error is
 * rethrown as ApiCauseException carrying only its message.
 */
package ru.ok.video.stream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.response.ResponseHolder;
import ru.ok.json2.DebugLog;
import ru.ok.model.common.ParcelableString;

public class PublishServersParser extends ResponseHolder<ArrayList<ParcelableString>> {

    public PublishServersParser(JsonBody response) {
        super(response);
    }

    public ArrayList<ParcelableString> parse() throws ApiCauseException {
        try {
            JSONObject json = response.getJsonObject();

            DebugLog.debugFormat("get live publish servers parse %s", json);

            // optJSONArray yields null when servers is absent, which gives an empty list rather
            // than an error.
            final JSONArray serversJson = json.optJSONArray("servers");

            // The capacity of 10 is only an initial sizing hint; the list grows to hold any number
            // of servers.
            final ArrayList<ParcelableString> servers = new ArrayList<>(10);
            if (null != serversJson) {
                for (int i = 0; i < serversJson.length(); ++i) {
                    // Each entry must be an object with a url; a missing url throws and discards
                    // the servers already collected.
                    final JSONObject serverJson = serversJson.getJSONObject(i);
                    final String url = serverJson.getString("url");
                    servers.add(new ParcelableString(url));
                }
            }

            return servers;
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get publish servers from JSON result: %s", response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }
}
