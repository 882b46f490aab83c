/*
 * A system message of type CURRENT_ANNOTATION with a sequence number from nextSeq(); toJson adds
 * nothing to the inherited serialisation.
 */
package ru.ok.streamer.annotation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.SystemMessage;

public class CurrentAnnotation extends SystemMessage {

    public CurrentAnnotation() {
        super("CURRENT_ANNOTATION", nextSeq());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson();
    }
}
