package ru.ok.streamer.ui.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ok.json2.DebugLog;

/**
 * A promo stream configured in PMS ("promo.streamId", a JSON array): the tag that selects it
 * (a stream title containing "#" + tag), and the video the camera screen plays beside the preview
 * while the streamer is online and while offline, with its rotation and whether its sound plays.
 */
public final class PromoStream {
    /** The tag; id and streamId are the same value (callers use both names). */
    public final String id;
    public final String streamId;
    public final String onlineUrl;
    public final int onlineRotation;
    public final boolean onlineAudio;
    public final String offlineUrl;
    public final int offlineRotation;
    public final boolean offlineAudio;

    public PromoStream(String id, String onlineUrl, int onlineRotation, boolean onlineAudio,
            String offlineUrl, int offlineRotation, boolean offlineAudio) {
        this.id = id;
        this.streamId = id;
        this.onlineUrl = onlineUrl;
        this.onlineRotation = onlineRotation;
        this.onlineAudio = onlineAudio;
        this.offlineUrl = offlineUrl;
        this.offlineRotation = offlineRotation;
        this.offlineAudio = offlineAudio;
    }

    static PromoStream parse(JSONObject o) {
        return new PromoStream(o.optString("id", null),
                o.optString("online_url", null), o.optInt("online_rotation", 0), o.optBoolean("online_audio", false),
                o.optString("offline_url", null), o.optInt("offline_rotation", 0), o.optBoolean("offline_audio", false));
    }

    /** Entries without an id are skipped; malformed JSON gives an empty list. */
    public static List<PromoStream> parseList(String json) {
        if (json == null) {
            return Collections.emptyList();
        }
        try {
            JSONArray array = new JSONArray(json);
            List<PromoStream> result = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                PromoStream stream = parse(array.getJSONObject(i));
                if (stream.id != null) {
                    result.add(stream);
                }
            }
            return result;
        } catch (JSONException e) {
            DebugLog.error(e);
            return Collections.emptyList();
        }
    }
}
