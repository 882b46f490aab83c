/*
 * Maps a group JSON object to a SimpleUser. Pictures come from the optional main_photo object
 * through UserParser.parsePictures, using group-specific sizes. The picAvatar logo is always
 * appended last. Other fields default to empty or 0, and private defaults to false.
 */
package ru.ok.a.n.parser.group;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.SimpleUser;
import ru.ok.a.n.parser.UserParser;
import ru.ok.json2.JsonHelper;

public final class GroupParser {

    public static SimpleUser parseGroup(JSONObject json){

        String id = json.optString("uid");
        // A missing or empty uid makes the result null, so callers must handle null.
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        String name = json.optString("name");
        String logo = json.optString("picAvatar");
        int membersCount = json.optInt("members_count");
        String city = json.optString("city");
        String country = json.optString("country");
        boolean isPrivate = json.optBoolean("private", false);
        String mainPhotoUrl = null;
        List<PhotoInfo> photoInfos;

        JSONObject photoJson = JsonHelper.getJsonObject(json, "main_photo");
        if (photoJson != null) {
            photoInfos = parsePhotos(photoJson);
            if (photoInfos.size() > 0) {
                // mainPhotoUrl is the label of the first main_photo picture, in the order parsePhotos
                // tries the sizes.
                mainPhotoUrl = photoInfos.get(0).label;
            }

        } else {
            photoInfos = new ArrayList<>();
        }

        // The logo is appended even when it is empty, so the picture list always has at least one
        // entry, after all main_photo entries.
        photoInfos.add(new PhotoInfo(PhotoSize.UNABLE,logo));

        return new SimpleUser(id, name, photoInfos, mainPhotoUrl, membersCount, city, country, isPrivate);
    }

    private static List<PhotoInfo> parsePhotos(JSONObject json) {
        // Because PIC_240_MIN is checked first, it becomes mainPhotoUrl whenever it is present.
        // Otherwise the next size in this order that is present is used.
        return UserParser.parsePictures(json, PhotoSize.PIC_240_MIN, PhotoSize.PIC_320_MIN, PhotoSize.PIC_190x190, PhotoSize.PIC_128_MIN, PhotoSize.PIC_128x128, PhotoSize.PIC_180_MIN);
    }
}
