/*
 * Builds a poll-result annotation from pollQuestionData. It uses the same PollQuestion and answer
 * parsing as PollAnnotation but reads fewer core fields.
 */
package ru.ok.streamer.annotation;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollResultAnnotation extends Annotation {

    /**
     * Null when pollQuestionData is absent.
     */
    public PollAnnotation.PollQuestion question;

    public PollResultAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.POLL_RESULT, duration, viewData);
    }

    public static PollResultAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        PollResultAnnotation poll = new PollResultAnnotation(seq, duration, viewData);
        JSONObject questionData = data.optJSONObject("pollQuestionData");

        if (questionData != null) {
            long id = questionData.optLong("id");
            String setId = questionData.optString("setId");
            String title = questionData.optString("title");
            String type = questionData.optString("type");
            boolean answered = questionData.optBoolean("answered");
            boolean rightAnswered = questionData.optBoolean("rightAnswered");
            boolean canAnswer = questionData.optBoolean("canAnswer");
            JSONArray answers = questionData.optJSONArray("answers");
            // duration, sequenceIndex and questionsTotalNumber are not read here and are fixed at
            // -1, so consumers should not treat them as real values.
            poll.question = new PollAnnotation.PollQuestion(id, setId, title, type, answered, rightAnswered, canAnswer, -1, -1, -1);
            // Called after construction so that the optional details, such as finished and the
            // choice limits, are filled.
            poll.question.readDetails(questionData);
            if (answers != null) {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject poll_ans = answers.optJSONObject(i);
                    if (poll_ans != null) {
                        // Reuses the protected PollAnnotation.parseAnswer, so answer defaults
                        // match the poll annotation; non-object entries are skipped.
                        poll.question.answers.add(PollAnnotation.parseAnswer(poll_ans));
                    }
                }
            }
        }
        return poll;
    }
}
