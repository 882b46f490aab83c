/*
 * Parses a privacy policy response into a pair of a success flag and the policy info. parse
 * rethrows any JSONException as an ApiCauseException.
 */
package ru.ok.a.n.parser.policy;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.model.PrivacyPolicyInfo;

public class PolicyParser extends JsonHolder<Pair<Boolean, PrivacyPolicyInfo>> {

    public PolicyParser(JSONObject json) {
        super(json);
    }

    public Pair<Boolean, PrivacyPolicyInfo> parse() throws ApiCauseException {
        try {
            return parseResult(json);
        } catch (JSONException e) {
            throw new ApiCauseException(e.getMessage());
        }
    }

    private Pair<Boolean, PrivacyPolicyInfo> parseResult(JSONObject json) throws JSONException {
        // Example: {"success":true} with no "policy" object gives (false, null), because success
        // is forced to false below.
        boolean success = json.optBoolean("success");
        PrivacyPolicyInfo policy = null;
        JSONObject policyObj = json.optJSONObject("policy");
        if (policyObj != null) {
            policy = parsePolicy(policyObj);
        } else {
            // A true flag is only returned together with a parsed policy object.
            success = false;
        }

        return new Pair<>(success, policy);
    }

    private static PrivacyPolicyInfo parsePolicy(JSONObject json) throws JSONException {
        // A missing version gives 0, and a missing link gives an empty string.
        long version = json.optLong("version");
        String link = json.optString("link");
        if (link == null) {
            return null;
        }
        return new PrivacyPolicyInfo(version, link);
    }

}
