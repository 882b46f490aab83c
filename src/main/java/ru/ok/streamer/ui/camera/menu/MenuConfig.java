/*
 * Reads a JSON menu description from the PMS string "menu.init" and turns each entry of its "menu"
 * array into a MenuItem holding a tag and a numeric state. getItems returns an empty list when the
 * setting is empty and otherwise hands the text to parse. parse skips entries that are not objects
 * or have no tag, and maps each state string through parseState.
 */
package ru.ok.streamer.ui.camera.menu;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.app.pms.PMS;

public class MenuConfig {

    public static List<MenuItem> getItems() {
        String menu = PMS.getString("menu.init", "");
        return !TextUtils.isEmpty(menu) ? parse(menu) : Collections.<MenuItem>emptyList();
    }

    private static List<MenuItem> parse(String response) {
        List<MenuItem> menu = new ArrayList<>();
        try {
            // Only this constructor can throw here, so malformed text ends in the catch with an
            // empty list; a missing "menu" key also gives an empty list.
            JSONArray result = new JSONObject(response).optJSONArray("menu");
            if (result == null) return menu;
            for (int i = 0; i < result.length(); i++) {
                JSONObject obj = result.optJSONObject(i);
                if (obj == null) continue;
                String value = obj.optString("tag");
                String state = obj.optString("state");
                if (TextUtils.isEmpty(value)) continue;
                // A missing or unknown state such as "hidden" keeps the default 0, and matching
                // ignores case, so "menu" gives 2.
                int s = parseState(state, 0);
                menu.add(new MenuItem(value, s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    // 0 - visible, 1 - invisible, 2 - shown in the menu
    private static int parseState(String state, int defState) {
        int result = defState;
        if (!TextUtils.isEmpty(state)) {
            // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
            switch (state.toUpperCase(Locale.ROOT)) {
                case "VISIBLE":
                    result = 0;
                    break;
                case "INVISIBLE":
                    result = 1;
                    break;
                case "MENU":
                    result = 2;
                    break;
            }
        }
        return result;
    }
}
