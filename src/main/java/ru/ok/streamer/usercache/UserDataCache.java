/*
 * Caches User profiles as JSON strings in a private SharedPreferences file, one entry per user id
 * under currentUser_ plus the id. save serialises the fields it needs with org.json, load reads
 * the string back and rebuilds a User through parseUser, and clear wipes every cached user at
 * once. The round trip is partial: only name, avatars, groups count, profile URL, location, gender
 * and age are stored, and some User constructor arguments come back as null.
 */
package ru.ok.streamer.usercache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.Gender;
import ru.ok.model.Location2;
import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.json2.DebugLog;

public final class UserDataCache {

    public static void save(Context context, User user) {
        final SharedPreferences sp = context.getSharedPreferences("UserDataManagerCache", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but a load right after save still sees the value
        // through the in-memory preferences.
        sp.edit().putString(cacheKey(user.uid), toJson(user)).apply();
    }

    public static void clear(Context context) {
        context.getSharedPreferences("UserDataManagerCache", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static User load(Context context, String userId) {
        String userJson = context.getSharedPreferences("UserDataManagerCache", Context.MODE_PRIVATE).getString(cacheKey(userId), null);
        // No cached entry gives null; a stored entry that fails to parse throws RuntimeException
        // from parseUser.
        if (userJson == null) return null;
        return parseUser(userId, userJson);
    }

    private static String toJson(User user) {
        try {
            // org.json drops a key whose value is null, so a user without location or avatars is
            // saved without those keys.
            return new JSONObject()
                    .put("name", user.name)
                    .put("avatars", avatarsToJson(user.photos))
                    .put("groupsCount", user.groupsCount)
                    .put("url_profile", user.profileUrl)
                    .put("location", locationToJson(user.location))
                    .put("gender", genderToString(user.gender))
                    .put("age", user.age)
                    .toString();
        } catch (JSONException e) {
            throw new RuntimeException();
        }
    }

    private static JSONObject locationToJson(Location2 location) throws JSONException {
        if (location == null) return null;
        return new JSONObject()
                .put("countryCode", location.countryCode)
                .put("country", location.country)
                .put("city", location.city);
    }

    private static JSONObject avatarToJson(PhotoInfo avatar) throws JSONException {
        if (avatar == null) return null;
        return new JSONObject()
                .put("type", avatar.type.toString())
                .put("url", avatar.label);
    }

    private static JSONArray avatarsToJson(List<PhotoInfo> avatars) throws JSONException {
        if (avatars == null) return null;

        JSONArray json = new JSONArray();
        for (PhotoInfo photoInfo : avatars) {
            json.put(avatarToJson(photoInfo));
        }
        return json;
    }

    private static String genderToString(Gender gender) {
        if (gender == null) return "null";
        // Any non-null gender other than MALE is written as female; null is written as the text
        // null.
        return gender == Gender.MALE ? "male" : "female";
    }

    private static Location2 parseLocation(JSONObject json) throws JSONException {
        if (json == null) return null;
        String countryCode = json.optString("countryCode", null);
        String country = json.optString("country", null);
        String city = json.optString("city", null);
        // toJson never writes id, so a location read from this cache has a null id.
        String id = json.optString("id", null);
        return new Location2(id, countryCode, country, city);
    }

    private static PhotoInfo parseAvatar(JSONObject json) throws JSONException {
        if (json == null) return null;
        String url = json.getString("url");
        // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException,
        // which parseUser's JSONException catch does not handle.
        PhotoSize type = PhotoSize.valueOf(json.getString("type"));
        return new PhotoInfo(type, url);
    }

    private static List<PhotoInfo> parseAvatars(JSONArray json) throws JSONException {
        // A mutable ArrayList even when json is null, because parseUser may append to it.
        List<PhotoInfo> res = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jAv = json.getJSONObject(i);
                if (jAv != null) {
                    res.add(parseAvatar(jAv));
                }
            }
        }
        return res;
    }

    private static User parseUser(String uid, String userJson) {
        try {
            JSONObject json = new JSONObject(userJson);
            final String name = json.optString("name", null);
            // toJson doesn't write avatar; when present, it is appended as one extra PhotoInfo of
            // size UNABLE.
            final String avatarUrl = json.optString("avatar", null);
            // A missing age reads as 0.
            final int age = json.optInt("age");

            final List<PhotoInfo> avatars = parseAvatars(json.optJSONArray("avatars"));
            if (avatarUrl != null) {
                avatars.add(new PhotoInfo(PhotoSize.UNABLE, avatarUrl));
            }
            final int groupsCount = json.optInt("groupsCount", 0);
            final String urlProfile = json.optString("url_profile", null);
            final JSONObject jLocation = json.optJSONObject("location");
            // Stored values are male, female or the text null, as written by genderToString.
            Gender gender = UserParser.parseGender(json.optString("gender"));

            Location2 location = parseLocation(jLocation);

            return new User(uid, name, null, null, age, avatars, groupsCount, location, urlProfile, gender);
        } catch (JSONException e) {
            DebugLog.error(e);
            throw new RuntimeException();
        }
    }

    /**
     * One entry per user id, so caching another user keeps earlier ones until clear runs.
     */
    private static String cacheKey(String userId) {
        return "currentUser_" + userId;
    }
}
