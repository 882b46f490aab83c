/*
 * Builds a profile-link annotation. parse creates it with the shared constructor and appends one
 * immutable Profile per object in the profileData array, keeping array order.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileLinkAnnotation extends Annotation {

    /**
     * Empty when profileData is missing or not an array.
     */
    public final List<Profile> profiles = new ArrayList<>();

    public ProfileLinkAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.PROFILE_LINK, duration, viewData);
    }

    public static ProfileLinkAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        ProfileLinkAnnotation profileAnnotation = new ProfileLinkAnnotation(seq, duration, viewData);

        JSONArray profileItems = data.optJSONArray("profileData");
        if (profileItems != null) {
            for (int i = 0; i < profileItems.length(); i++) {
                JSONObject profileData = profileItems.optJSONObject(i);
                // Non-object entries are skipped; absent keys give empty strings and false for
                // both flags.
                if (profileData != null) {

                    String id = profileData.optString("id");
                    String name = profileData.optString("name");
                    String imageUrl = profileData.optString("imageUrl");
                    boolean subscribed = profileData.optBoolean("subscribed");
                    // canSubscribe is read independently of subscribed; the code neither combines
                    // nor checks the two.
                    boolean canSubscribe = profileData.optBoolean("canSubscribe");

                    // Constructor order is id, name, subscribed, canSubscribe, imageUrl, which
                    // differs from the read order, so swapping the two booleans would still
                    // compile.
                    Profile profile = new Profile(id, name, subscribed, canSubscribe, imageUrl);
                    profileAnnotation.profiles.add(profile);

                }
            }
        }
        return profileAnnotation;
    }


    public static class Profile {

        public final String id;
        public final String name;
        public final boolean subscribed;
        public final String imageUrl;
        public final boolean canSubscribe;

        public Profile(String id, String name, boolean subscribed,boolean canSubscribe, String imageUrl) {

            this.id = id;
            this.name = name;
            this.subscribed = subscribed;
            this.canSubscribe = canSubscribe;
            this.imageUrl = imageUrl;

        }
    }

}
