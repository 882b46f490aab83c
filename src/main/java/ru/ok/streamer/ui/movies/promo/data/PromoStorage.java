/*
 * Reads the promo data stored in PMS under "promo", parses it with PromoParser, and decides which
 * promos a given user should see. matches applies the targeting rules in the order gender,
 * country, age, and filterVisible runs matches over a list. loadRedactors reads a separately
 * stored redactor list under "promo.redactors".
 */
package ru.ok.streamer.ui.movies.promo.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ok.android.utils.CrashlyticsLogSink;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.User;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoRedactor;
import ru.ok.streamer.ui.movies.promo.model.PromoResponse;
import ru.ok.streamer.ui.movies.promo.model.PromoTargeting;

public class PromoStorage {

    /**
     * Returns null, after logging the exception to Crashlytics, when the stored text is not valid
     * JSON, so callers must handle a null response.
     */
    public static PromoResponse loadPromos() {
        PromoResponse response = null;
        try {
            String s = PMS.getString("promo", "");
            response = PromoParser.parse(new JSONObject(s));
        } catch (JSONException e) {
            new CrashlyticsLogSink().logException(e);
        }
        return response;
    }

    /**
     * A check rejects only when both sides have data: no targeting, no user gender, or no user
     * country lets that check pass. The age range is strict at both ends. With min 18 and max 35,
     * ages 18 and 35 fail and 19 passes, and an age of 0 or less always passes.
     */
    public static boolean matches(Promo promo, User user) {
        final PromoTargeting targeting = promo.targeting;
        if (targeting == null) {
            return true;
        }

        if (targeting.gender != null && user.gender != null && targeting.gender != user.gender) {
            return false;
        }

        if (user.location != null && !TextUtils.isEmpty(user.location.country) && targeting.countries != null && targeting.countries.size() > 0 && !containsIgnoreCase(targeting.countries, user.location.country)) {
            return false;
        }

        return user.age <= 0 || (targeting.maxAge > user.age && targeting.minAge < user.age);
    }

    private static boolean containsIgnoreCase(List<String> list, String str) {
        for (String s : list) {
            if (str.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the input order and returns a new list; the input list is left unchanged.
     */
    public static List<Promo> filterVisible(List<Promo> promos, User user) {
        List<Promo> filteredList = new ArrayList<>();
        for (Promo promo : promos) {
            if (matches(promo, user)) {
                filteredList.add(promo);
            }
        }
        return filteredList;
    }

    /**
     * Falls back to an empty list, after printing the stack trace, when the stored text is not
     * valid JSON.
     */
    public static List<PromoRedactor> loadRedactors() {
        String s = PMS.getString("promo.redactors", "");
        List<PromoRedactor> redactors = new ArrayList<>();
        try {
            redactors = PromoParser.parseRedactors(new JSONObject(s).optJSONArray("redactors"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return redactors;
    }
}
