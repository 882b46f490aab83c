/*
 * Builds an outgoing poll-answer message: a Message2 of kind ANNOTATION_POLL_ANSWER whose JSON is
 * the base message JSON plus the chosen question and answer ids.
 */
package ru.ok.streamer.annotation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.Message2;

public class PollAnswerAnnotation extends Message2 {
    private final long questionId;
    private final long answerId;

    public PollAnswerAnnotation(long questionId, long answerId) {
        super("ANNOTATION_POLL_ANSWER", nextSeq());
        this.questionId = questionId;
        this.answerId = answerId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Both ids are added on top of whatever the base class serializes.
        JSONObject jAnnotation = super.toJson();
        jAnnotation.put("questionId", questionId);
        jAnnotation.put("answerId", answerId);
        return jAnnotation;
    }
}
