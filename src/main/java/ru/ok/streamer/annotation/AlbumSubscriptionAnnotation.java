/*
 * Builds an album-subscription annotation from its JSON payload. parse creates the annotation
 * through the shared Annotation constructor, then fills the albums list with one AlbumSubscription
 * per object in the albumSubscriptionData array.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumSubscriptionAnnotation extends Annotation {

    /**
     * Filled only by parse. It keeps the array order and stays empty when the array is missing.
     */
    public final List<AlbumSubscription> albums = new ArrayList<>();

    public AlbumSubscriptionAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.ALBUM_SUBSCRIPTION, duration, viewData);
    }


    public static AlbumSubscriptionAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        AlbumSubscriptionAnnotation albumAnnotation = new AlbumSubscriptionAnnotation(seq, duration, viewData);

        JSONArray albumSubcriptionArray = data.optJSONArray("albumSubscriptionData");
        if (albumSubcriptionArray != null) {
            for (int i = 0; i < albumSubcriptionArray.length(); i++) {
                JSONObject albumData = albumSubcriptionArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so albums may be shorter than the
                // array; missing keys become empty strings and subscribed becomes false.
                if (albumData != null) {
                    String id = albumData.optString("id");
                    String name = albumData.optString("name");
                    String iconUrl = albumData.optString("iconUrl");
                    boolean subscribed = albumData.optBoolean("subscribed");
                    AlbumSubscription album = new AlbumSubscription(id, name, iconUrl, subscribed);
                    albumAnnotation.albums.add(album);
                }
            }
        }
        return albumAnnotation;
    }


    public static class AlbumSubscription {

        public String id;
        public String name;
        public boolean subscribed;
        public String iconUrl;

        /**
         * Argument order puts iconUrl before subscribed, unlike the field order.
         */
        public AlbumSubscription(String id, String name, String iconUrl, boolean subscribed) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.subscribed = subscribed;
        }
    }

}
