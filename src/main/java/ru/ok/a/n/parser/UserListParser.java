/*
 * Turns a JSON array of user objects into User models by handing each element to UserParser.
 * Elements that are not objects are skipped, and elements that fail to parse are logged and
 * skipped too. The list, alias and map entry points all go through parseUsers, so they share this
 * behaviour.
 */
package ru.ok.a.n.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.model.User;
import ru.ok.json2.DebugLog;

public final class UserListParser {

    /**
     * A null array gives an empty list, never null.
     */
    public static ArrayList<User> parseUsers(JSONArray json) {
        ArrayList<User> users = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject userJson = json.optJSONObject(i);
                if (userJson != null) {
                    try {
                        User user = new UserParser(userJson).parse();
                        users.add(user);
                    } catch (Exception e) {
                        DebugLog.errorFormat(e, "Can't parse user: %s", userJson);
                    }
                }
            }
        }
        return users;
    }

    public static ArrayList<User> parse(JSONArray json) {
        return parseUsers(json);
    }

    public static Map<String, User> parseUserMap(JSONArray json) {
        Map<String, User> result = new HashMap<>();
        for (User user : parseUsers(json)) {
            // HashMap.put overwrites, so if two users share a uid, only the one parsed last stays
            // in the map.
            result.put(user.uid, user);
        }
        return result;
    }

}
