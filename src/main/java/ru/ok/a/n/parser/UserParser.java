/*
 * Builds a User from one JSON user object. Only uid is required; every other field uses the
 * org.json defaults when missing (an empty string, or 0). Gender, location and pictures go through
 * the static helpers, and GroupParser reuses parsePictures. parse wraps parseUser and turns any
 * JSONException, such as a missing uid, into an ApiCauseException.
 */
package ru.ok.a.n.parser;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.model.Gender;
import ru.ok.model.Location2;
import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.User;

public class UserParser extends JsonHolder<User> {

    public UserParser(JSONObject json) {
        super(json);
    }

    public User parse() throws ApiCauseException {
        try {
            return parseUser(json);
        } catch (JSONException e) {
            throw new ApiCauseException(e.getMessage());
        }
    }

    public static User parseUser(JSONObject json) throws JSONException {
        // getString throws JSONException when "uid" is absent, which aborts the whole user.
        String id = json.getString("uid");
        String name = json.optString("name");
        // A missing gender arrives as an empty string, which parseGender maps to FEMALE rather
        // than null.
        Gender gender = parseGender(json.optString("gender"));
        String firstName = json.optString("first_name");
        String lastName = json.optString("last_name");
        String profileUrl = json.optString("url_profile");
        Location2 location = parseLocation(json);
        int age = json.optInt("age");
        // The sizes are checked in this order, so the list follows this priority, not the key
        // order in the JSON.
        List<PhotoInfo> pictures = parsePictures(json, PhotoSize.PIC_3, PhotoSize.PIC_2, PhotoSize.PIC_1, PhotoSize.PIC_190x190, PhotoSize.PIC_128x128, PhotoSize.PIC_50x50);
        // a single stub picture means the user has no real photo
        if (pictures.size() == 1 && isStubPicture(pictures.get(0).label)) {
            pictures = new ArrayList<>();
        }
        return new User(id, name, firstName, lastName, age, pictures, 0, location, profileUrl, gender);
    }

    /**
     * Only the text "null", in any case, gives null, and "male" in any case gives MALE. Anything
     * else, including an empty string, gives FEMALE.
     */
    public static Gender parseGender(String gender) {
        if (gender.equalsIgnoreCase("null")) {
            return null;
        }
        return gender.equalsIgnoreCase("male") ? Gender.MALE : Gender.FEMALE;
    }

    public static Location2 parseLocation(JSONObject root) throws JSONException {
        JSONObject json = root.optJSONObject("location");
        if (json == null) {
            return null;
        }
        String id = json.optString("id");
        String countryCode = json.optString("countryCode");
        String cityName = json.optString("city");
        // countryName takes precedence over country, and if neither key exists the country is
        // empty. Html.fromHtml decodes HTML entities in the country and city names.
        String countryName = json.has("countryName") ? json.getString("countryName") : json.has("country") ? json.getString("country") : "";
        return new Location2(id, countryCode, Html.fromHtml(countryName).toString(), Html.fromHtml(cityName).toString());
    }

    /**
     * Each size whose key is present adds one PhotoInfo, in the order of photoSizes. An object
     * with none of the keys gives an empty list.
     */
    public static List<PhotoInfo> parsePictures(JSONObject root, PhotoSize... photoSizes) {
        List<PhotoInfo> photos = new ArrayList<>();
        for (PhotoSize photoSize : photoSizes) {
            if (root.has(photoSize.getStringValue())) {
                String url = root.optString(photoSize.getStringValue());
                photos.add(new PhotoInfo(photoSize, url));
            }
        }
        return photos;
    }

    public static boolean isStubPicture(String photoUrl) {
        // A null or empty URL counts as a stub, just like one containing "/stub_".
        if (TextUtils.isEmpty(photoUrl)) {
            return true;
        }
        return photoUrl.contains("/stub_");
    }

}
