/*
 * Reads the "channels" array of an annotations object and turns each element into an Annotation
 * through AnnotationJsonParser. Returns an empty list when the array is absent.
 */
package ru.ok.video.parser.annotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.video.annotations.json.AnnotationJsonParser;
import ru.ok.video.annotations.model.Annotation;

public class AnnotationsParser extends JsonHolder<List<Annotation>> {
    public AnnotationsParser(JSONObject json) {
        super(json);
    }

    @Override
    public List<Annotation> parse() throws ApiCauseException {
        return parseAnnotations();
    }

    /**
     * Unlike the video list parser, one element that is not a JSON object fails the whole call.
     * Its JSONException becomes ApiCauseException and no partial list is returned.
     */
    public List<Annotation> parseAnnotations() throws ApiCauseException {
        try {
            List<Annotation> annotations = new ArrayList<>();
            JSONArray array = json.optJSONArray("channels");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject annotationObject = array.getJSONObject(i);
                    Annotation annotation = AnnotationJsonParser.parse(annotationObject);
                    annotations.add(annotation);
                }
            }
            return annotations;
        } catch (JSONException e) {
            throw new ApiCauseException(e.getMessage());
        }
    }
}
