/*
 * Turns a JSON object holding discussion fields into a DiscussionInfo, or null when there is no
 * discussion id.
 */
package ru.ok.comments.parser;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.ok.comments.model.DiscussionInfo;
import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;

public final class DiscussionInfoParser extends JsonHolder<DiscussionInfo> {
    public DiscussionInfoParser(JSONObject jsonObject) {
        super(jsonObject);
    }

    public DiscussionInfo parse() throws ApiCauseException {
        String id = json.optString("discussion_id");
        String type = json.optString("discussion_type");
        // A missing count reads as 0.
        int commentsCount = json.optInt("comments_count");
        // optString returns an empty string for a missing key, so both absent and empty ids lead
        // to null.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new DiscussionInfo(id, type, commentsCount);
    }
}
