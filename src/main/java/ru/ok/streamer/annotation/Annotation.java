/*
 * Turns a message's JSON into a typed annotation. parse reads seq and the annotationFullData
 * object, builds the shared view settings with parseViewData and maps the type string with
 * parseType. It then hands the same full data to the matching subclass parser. Each subclass
 * passes its fixed AnnotationType to the constructor here, which also stamps the local creation
 * time. A null result means the payload had no full data or an unrecognised type.
 */
package ru.ok.streamer.annotation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.Message2;

public class Annotation extends Message2 {

    public final AnnotationType annotationType;
    public final int duration;
    public final AnnotationViewData viewData;
    /**
     * Local wall-clock milliseconds taken at construction, so it records when this client parsed
     * the message, not a server time.
     */
    public final long createdAt;


    public Annotation(int seq, AnnotationType type, int duration, AnnotationViewData viewData) {
        super("ANNOTATION", seq);
        this.annotationType = type;
        this.duration = duration;
        this.viewData = viewData;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Returns null when annotationFullData is absent or the type is unknown, so callers must
     * handle null. For example {"seq":5,"annotationFullData":{"type":"poll"}} yields a
     * PollAnnotation with seq 5, duration 0 and null viewData, since the type match ignores case.
     */
    public static Annotation parse(JSONObject data) {
        int seq = data.optInt("seq");
        JSONObject fullData = data.optJSONObject("annotationFullData");

        if (fullData != null) {

            String type = fullData.optString("type");
            int duration = fullData.optInt("duration");
            JSONObject viewData = fullData.optJSONObject("viewFullData");
            // Stays null when viewFullData is missing, so every subclass may receive null view
            // data.
            AnnotationViewData avd = null;
            if (viewData != null) {
                avd = parseViewData(viewData);
            }

            AnnotationType annotationType = parseType(type);

            // parseType never returns null, so the switch cannot fail on a null enum; UNKNOWN
            // falls to default.
            switch (annotationType) {

                case PRODUCT_LINK:
                    return ProductLinkAnnotation.parse(seq, duration, avd, fullData);
                case ALBUM_SUBSCRIPTION:
                    return AlbumSubscriptionAnnotation.parse(seq, duration, avd, fullData);
                case MOVIE_LINK:
                    return MovieLinkAnnotation.parse(seq, duration, avd, fullData);

                case POLL:
                    return PollAnnotation.parse(seq, duration, avd, fullData);
                case POLL_RESULT:
                    return PollResultAnnotation.parse(seq, duration, avd, fullData);
                case POLL_SET_RESULT:
                    return PollSetResultAnnotation.parse(seq, duration, avd, fullData);
                case GROUP_LINK:
                    return GroupLinkAnnotation.parse(seq, duration, avd, fullData);
                case TEXT:
                    return TextAnnotation.fromJson(seq, duration, avd, fullData);
                case STOP:
                    // STOP is built from the common fields alone and reads nothing else from
                    // fullData.
                    return new StopAnnotation(seq, duration, avd);

                case PROFILE_LINK:
                    return ProfileLinkAnnotation.parse(seq, duration, avd, fullData);

                default:
                    return null;

            }


        } else {
            return null;
        }

    }

    /**
     * type comes from optString, which gives an empty string rather than null for a missing key,
     * so these comparisons cannot hit null; an empty or unlisted value maps to UNKNOWN.
     */
    private static AnnotationType parseType(String type) {

        if (type.equalsIgnoreCase("PRODUCT_LINK")) {
            return AnnotationType.PRODUCT_LINK;
        } else if (type.equalsIgnoreCase("ALBUM_SUBSCRIPTION")) {
            return AnnotationType.ALBUM_SUBSCRIPTION;
        } else if (type.equalsIgnoreCase("POLL")) {
            return AnnotationType.POLL;
        } else if (type.equalsIgnoreCase("POLL_RESULT")) {
            return AnnotationType.POLL_RESULT;
        } else if (type.equalsIgnoreCase("POLL_SET_RESULT")) {
            return AnnotationType.POLL_SET_RESULT;
        } else if (type.equalsIgnoreCase("MOVIE_LINK")) {
            return AnnotationType.MOVIE_LINK;
        } else if (type.equalsIgnoreCase("GROUP_LINK")) {
            return AnnotationType.GROUP_LINK;
        } else if (type.equalsIgnoreCase("TEXT")) {
            return AnnotationType.TEXT;
        } else if (type.equalsIgnoreCase("STOP")) {
            return AnnotationType.STOP;
        } else if (type.equalsIgnoreCase("PROFILE_LINK")) {
            return AnnotationType.PROFILE_LINK;
        } else {
            return AnnotationType.UNKNOWN;
        }
    }


    /**
     * Missing keys fall back to false, an empty userId and a hideDelay of 0. Every custom
     * parameter value is stored through optString, so numbers arrive as their string form, e.g.
     * {"size":3} stores "size" mapped to "3".
     */
    private static AnnotationViewData parseViewData(JSONObject data) {

        boolean expanded = data.optBoolean("expanded");
        String userId = data.optString("userId");
        long hideDelay = data.optLong("hideDelay");
        AnnotationViewData viewData = new AnnotationViewData(expanded, userId, hideDelay);
        JSONObject customParams = data.optJSONObject("customParams");
        if (customParams != null) {
            JSONArray names = customParams.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    viewData.putCustomParam(key, customParams.optString(key));
                }
            }
        }
        return viewData;
    }


    /**
     * Display settings shared by all annotation types, built by parseViewData, which fills
     * customParams after construction through putCustomParam.
     */
    public static class AnnotationViewData {

        public long hideDelay;
        public boolean expanded;
        public String userId;
        public Map<String, String> customParams = new HashMap<>();

        public AnnotationViewData(boolean expanded, String userId, long hideDelay) {
            this.hideDelay = hideDelay;
            this.expanded = expanded;
            this.userId = userId;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public void putCustomParam(String key, String param) {
            customParams.put(key, param);
        }
    }

}
