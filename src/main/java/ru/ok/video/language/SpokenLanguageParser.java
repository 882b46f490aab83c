/*
 * Turns one language object into a StringPairItem holding its code, name and spoken flag. A
 * missing code is logged with the object and rethrown as ApiCauseException.
 */
package ru.ok.video.language;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.json2.DebugLog;
import ru.ok.parcel.StringPairItem;

class SpokenLanguageParser extends JsonHolder<StringPairItem> {

    SpokenLanguageParser(JSONObject json) {
        super(json);
    }

    @Override
    public StringPairItem parse() throws ApiCauseException {
        try {
            // Only code is required: getString throws when it is absent. name falls back to "" and
            // spoken falls back to false.
            final String value = json.getString("code");
            final String name = json.optString("name");
            final boolean spoken = json.optBoolean("spoken");

            return new StringPairItem(value, name, spoken);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to language from JSON result: %s", json.toString());
            throw new ApiCauseException(e.getMessage());
        }
    }
}
