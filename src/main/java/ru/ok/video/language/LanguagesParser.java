/*
 * Reads the languagesSpoken array from the held JSON object and turns each element into a
 * StringPairItem through SpokenLanguageParser, keeping array order. parse logs the whole JSON
 * object when the key is missing or not an array. It then rethrows as ApiCauseException carrying
 * only the message of the original exception.
 */
package ru.ok.video.language;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.json2.DebugLog;
import ru.ok.parcel.StringPairItem;

public class LanguagesParser extends JsonHolder<List<StringPairItem>> {

    public LanguagesParser(JSONObject json) {
        super(json);
    }

    @Override
    public List<StringPairItem> parse() throws ApiCauseException {
        try {
            JSONArray languagesJson = json.getJSONArray("languagesSpoken");
            return parseLanguages(languagesJson);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get languages from JSON result: %s", json.toString());
            throw new ApiCauseException(e.getMessage());
        }
    }

    /**
     * The list is empty for an empty array. A non-object element throws JSONException to the
     * caller, because this method does not catch it. An ApiCauseException from an element parser
     * also propagates unchanged.
     */
    public List<StringPairItem> parseLanguages(JSONArray array) throws JSONException, ApiCauseException {
        List<StringPairItem> languages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject languageJson = array.getJSONObject(i);
            SpokenLanguageParser parser = new SpokenLanguageParser(languageJson);
            StringPairItem language = parser.parse();
            languages.add(language);
        }
        return languages;
    }
}
