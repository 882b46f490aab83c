/*
 * Parses a response holding two JSON arrays, "masks" and "filters", into a GeoNodeCollection:
 * masks fill onlineNodes and filters fill offlineNodes. The generic parse entry point delegates to
 * parseMasksAndFilters, which runs both arrays through the same item parser. Both keys must be
 * present, because getJSONArray throws JSONException when a key is missing.
 */
package ru.ok.a.p.b.maskfilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.response.ResponseParser;
import ru.ok.video.geo.collection.GeoNodeCollection;
import ru.ok.video.geo.collection.ServerFilterItem;

public class MaskFilterParser extends ResponseParser {
    @Override
    public Object parse(JsonBody response) throws JSONException {
        return parseMasksAndFilters(response);
    }

    public GeoNodeCollection parseMasksAndFilters(JsonBody response) throws JSONException {
        JSONObject jsObj = response.getJsonObject();
        JSONArray masksJArr = jsObj.getJSONArray("masks");
        JSONArray filtersJArr = jsObj.getJSONArray("filters");
        GeoNodeCollection result = new GeoNodeCollection();
        result.onlineNodes = parseItems(masksJArr);
        result.offlineNodes = parseItems(filtersJArr);
        return result;
    }

    /**
     * Each element must be an object with an "id" string, or the whole parse aborts with
     * JSONException. The title, preview_url and cfg_url fields fall back to null when their key is
     * absent. An empty array yields an empty list.
     */
    private List<ServerFilterItem> parseItems(JSONArray maskJarr) throws JSONException {
        List<ServerFilterItem> result = new ArrayList<>();
        for (int i = 0; i < maskJarr.length(); i++) {
            JSONObject object = maskJarr.getJSONObject(i);
            String id = object.getString("id");
            String title = object.optString("title", null);
            String previewUrl = object.optString("preview_url", null);
            String cfgUrl = object.optString("cfg_url", null);
            result.add(new ServerFilterItem(id, title, previewUrl, cfgUrl));
        }
        return result;
    }
}
