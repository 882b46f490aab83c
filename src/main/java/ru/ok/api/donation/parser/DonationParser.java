/*
 * Turns API JSON responses about donations into model objects: one created donation, the list of
 * purchasable donation items, a paged donor top with the caller's own score, and a donation
 * target. The methods that take a JsonBody treat a null body or a null JSON object as no data,
 * returning null or an empty list. Required keys that are absent raise JSONException to the
 * caller. The methods share no state and can be called in any order.
 */
package ru.ok.api.donation.parser;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.donate.Donate;
import ru.ok.model.donate.DonationSummary;
import ru.ok.model.donate.DonationSummary.DonationEntry;
import ru.ok.model.donate.KeyedLabel;
import ru.ok.model.donate.Period;
import ru.ok.model.donate.TimeSlot;
import ru.ok.json.JsonBody;

public final class DonationParser {
    /**
     * Reads donate_id and service_data from the root object; both are read with getters that
     * throw, so a missing key fails instead of giving a partial label.
     */
    public static KeyedLabel parseDonation(JsonBody response) throws JSONException {
        JSONObject result = null;
        if (response != null) {
            result = response.getJsonObject();
        }
        return result != null ? new KeyedLabel(result.getLong("donate_id"), result.getString("service_data")) : null;
    }

    public static ArrayList<Donate> parseDonationItems(JsonBody response) throws JSONException {
        JSONObject result = null;
        if (response != null) {
            result = response.getJsonObject();
        }
        JSONArray donateItems = null;
        if (result != null) {
            donateItems = result.optJSONArray("donate_items");
        }
        // A missing body or a missing donate_items array gives length 0, so the loop is skipped
        // and an empty list, not null, is returned.
        int length = donateItems != null ? donateItems.length() : 0;
        ArrayList<Donate> donates = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            Integer bgColor;
            JSONObject jsonDonate = donateItems.getJSONObject(i);
            long id = jsonDonate.getLong("id");
            int amount = jsonDonate.getInt("amount");
            String productId = jsonDonate.getString("productId");
            String imageUrl = jsonDonate.optString("imageUrl");
            // The two colors are optional: a string that Color.parseColor rejects is swallowed and
            // leaves that color null, so one bad color does not drop the whole item, while id,
            // amount and productId stay required.
            String strBGColor = jsonDonate.optString("backgroundColor");
            Integer textColor = null;
            if (strBGColor != null) {
                try {
                    bgColor = Color.parseColor(strBGColor);
                } catch (Exception e) {
                    bgColor = null;
                }
            } else {
                bgColor = null;
            }
            String strTextColor = jsonDonate.optString("textColor");
            if (strTextColor != null) {
                try {
                    textColor = Color.parseColor(strTextColor);
                } catch (Exception e) {
                    // an unparsable color leaves textColor null
                }
            }
            donates.add(new Donate(id, amount, productId, imageUrl, textColor, bgColor));
        }
        return donates;
    }

    public static DonationSummary parseDonatesTop(JSONObject response) throws JSONException {
        if (response == null) {
            return null;
        }
        String userId = null;
        String anchor = response.optString("anchor");
        boolean hasMore = response.optBoolean("hasMore");
        // totalCount stays null when the key is absent, letting callers tell an unknown total from
        // zero; hasMore falls back to false and anchor to optString's default.
        Integer totalCount = response.has("totalCount") ? response.getInt("totalCount") : null;
        Period period = null;
        List<DonationEntry> list = new ArrayList();
        Long myAmount = null;

        // Without a donates_top object the summary still carries the paging fields but has a null
        // period, null user id and amount, and an empty entry list.
        JSONObject donatesTop = response.optJSONObject("donates_top");
        if (donatesTop != null) {
            String myUserId = null;

            JSONObject myScore = donatesTop.optJSONObject("myScore");
            if (myScore != null) {
                myUserId = myScore.optString("userId");
                myAmount = myScore.has("amount") ? myScore.getLong("amount") : null;
            }
            // The type string must exactly match a Period constant name, otherwise valueOf throws
            // IllegalArgumentException, which is not a JSONException and passes through this
            // method's throws clause.
            period = Period.valueOf(donatesTop.getString("type"));
            userId = myUserId;

            JSONArray items = donatesTop.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    list.add(new DonationEntry(entry.getString("userId"), entry.getLong("amount")));
                }
            }
        }
        return new DonationSummary(anchor, hasMore, totalCount, period, list, userId, myAmount);
    }

    /**
     * Delegates unchanged to parseDonationTarget, so both names give the same result.
     */
    public static TimeSlot parseDonationTargetResponse(JsonBody response) throws JSONException {
        return parseDonationTarget(response);
    }

    public static TimeSlot parseDonationTarget(JsonBody response) throws JSONException {
        JSONObject result = null;
        if (response != null) {
            result = response.getJsonObject();
        }
        JSONObject target = result != null ? result.getJSONObject("donation_target") : null;
        return target != null ? new TimeSlot(target.getLong("target_id"), target.getLong("creation_timestamp"), target.getLong("current_value"), target.getLong("final_value"), target.optString("description")) : null;
    }
}
