/*
 * Builds a LikeInfo from a like JSON object; each missing key takes the org.json default, so an
 * absent like_id gives an empty string, absent numbers give 0 and absent flags give false.
 */
package ru.ok.a.like.parse;

import org.json.JSONObject;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.response.JsonHolder;

public class LikeInfoParser extends JsonHolder<LikeInfo> {

    public LikeInfoParser(JSONObject json) {
        super(json);
    }

    @Override
    public LikeInfo parse() {
        final String likeId = json.optString("like_id");
        final int count = json.optInt("count");
        final boolean self = json.optBoolean("self");
        final long lastDateMs = json.optLong("like_last_date_ms");
        final boolean likePossible = json.optBoolean("like_possible");
        return new LikeInfo(count, likeId, lastDateMs, self, likePossible);
    }
}
