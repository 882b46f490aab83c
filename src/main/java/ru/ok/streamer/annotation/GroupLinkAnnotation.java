/*
 * Builds a group-link annotation. parse creates it with the shared constructor and appends one
 * immutable GroupItem per object in the groupFullData array.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupLinkAnnotation extends Annotation {


    /**
     * Empty when groupFullData is missing or not an array; order follows the JSON array.
     */
    public final List<GroupItem> groups = new ArrayList<>();


    public GroupLinkAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.GROUP_LINK, duration, viewData);

    }


    public static GroupLinkAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        GroupLinkAnnotation groupAnnotation = new GroupLinkAnnotation(seq, duration, viewData);

        JSONArray groupItems = data.optJSONArray("groupFullData");
        if (groupItems != null) {
            for (int i = 0; i < groupItems.length(); i++) {
                JSONObject groupData = groupItems.optJSONObject(i);
                // Non-object entries are skipped; absent fields become empty strings, and
                // subscribed becomes false.
                if (groupData != null) {
                    String id = groupData.optString("id");
                    String name = groupData.optString("name");
                    String imageUrl = groupData.optString("imageUrl");
                    boolean subscribed = groupData.optBoolean("subscribed");

                    // Constructor order is id, name, subscribed, imageUrl, so subscribed sits
                    // before the image, unlike the read order above.
                    GroupItem group = new GroupItem(id, name, subscribed, imageUrl);
                    groupAnnotation.groups.add(group);
                }
            }
        }
        return groupAnnotation;
    }


    /**
     * Values are final, so a change in subscription state needs a new GroupItem.
     */
    public static class GroupItem {

        public final String id;
        public final  String name;
        public final boolean subscribed;
        public final  String imageUrl;


        public GroupItem(String id, String name, boolean subscribed, String imageUrl) {

            this.id = id;
            this.name = name;
            this.subscribed = subscribed;
            this.imageUrl = imageUrl;

        }
    }

}
