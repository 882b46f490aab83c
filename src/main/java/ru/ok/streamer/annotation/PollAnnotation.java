/*
 * Builds a poll annotation from pollQuestionData. parse reads the core question fields into a
 * PollQuestion, then calls readDetails on the same JSON for the optional details, then appends one
 * PollAnswer per answer object. The answer parser is shared with PollResultAnnotation, which
 * reuses PollQuestion with the same order of steps. Without pollQuestionData the annotation is
 * returned with a null question.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollAnnotation extends Annotation {

    /**
     * Null when pollQuestionData is absent, so readers must check before use.
     */
    public PollQuestion question;

    public PollAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.POLL, duration, viewData);
    }


    public static PollAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        PollAnnotation poll = new PollAnnotation(seq, duration, viewData);
        JSONObject questionData = data.optJSONObject("pollQuestionData");
        if (questionData != null) {
            long id = questionData.optLong("id");
            // Falls back to -1 rather than 0 when the key is missing, so an absent duration can be
            // told apart from zero.
            long durationPoll = questionData.optLong("duration", -1);
            String setId = questionData.optString("setId");
            String type = questionData.optString("type");
            String title = questionData.optString("title");
            boolean answered = questionData.optBoolean("answered");
            boolean rightAnswered = questionData.optBoolean("rightAnswered");
            boolean canAnswer = questionData.optBoolean("canAnswer");
            int sequenceIndex = questionData.optInt("sequenceIndex");
            int questionsTotalNumber = questionData.optInt("questionsTotalNumber");
            JSONArray answers = questionData.optJSONArray("answers");
            poll.question = new PollQuestion(id, setId, title, type, answered, rightAnswered, canAnswer, durationPoll, sequenceIndex, questionsTotalNumber);
            // Must follow construction: the constructor leaves description null, the detail flags
            // false, and endTime and the choice limits at -1 until this call.
            poll.question.readDetails(questionData);

            if (answers != null) {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject poll_ans = answers.optJSONObject(i);
                    if (poll_ans != null) {
                        // Answers are added after the question is built, into its final list;
                        // non-object entries are skipped.
                        poll.question.answers.add(parseAnswer(poll_ans));
                    }
                }
            }
        }
        return poll;
    }

    /**
     * Missing keys give id 0, an empty title, a zero counter and false flags.
     */
    protected static PollAnswer parseAnswer(JSONObject data) {

        long id = data.optLong("id");
        String title = data.optString("title");
        int answeredCounter = data.optInt("answeredCounter");
        boolean userAnswer = data.optBoolean("userAnswer");
        boolean rightAnswer = data.optBoolean("rightAnswer");

        // PollAnswer takes userAnswer before answeredCounter, unlike the read order above.
        return new PollAnswer(id, title, userAnswer, answeredCounter, rightAnswer);
    }


    public static class PollQuestion {


        public long id;
        public String setId;
        public String title;
        public String type;
        public long duration;

        public boolean answered;
        public boolean rightAnswered;
        public boolean canAnswer;
        public final List<PollAnswer> answers = new ArrayList<>();

        public int sequenceIndex;

        /**
         * sequence polls details
         */
        public int questionsTotalNumber;

        /**
         * Poll details read by readDetails from the optional JSON keys of the same names; endTime
         * and the choice limits stay -1 when absent.
         */
        public String description;
        public boolean anonymous;
        public boolean multiple;
        public boolean finished;
        public long endTime = -1L;
        public int minChoices = -1;
        public int maxChoices = -1;

        /**
         * Overwrites every detail field on each call, so absent keys reset earlier values:
         * description to null, the booleans to false, and endTime and the choice limits to -1.
         */
        public void readDetails(JSONObject questionData) {
            description = questionData.optString("description", null);
            anonymous = questionData.optBoolean("anonymous");
            multiple = questionData.optBoolean("multiple");
            finished = questionData.optBoolean("finished");
            endTime = questionData.optLong("endTime", -1L);
            minChoices = questionData.optInt("minChoices", -1);
            maxChoices = questionData.optInt("maxChoices", -1);
        }

        /**
         * Argument order places duration after the three booleans; PollResultAnnotation passes -1
         * for duration, sequenceIndex and questionsTotalNumber.
         */
        public PollQuestion(long id, String setId, String title, String type, boolean answered, boolean rightAnswered, boolean canAnswer, long duration, int sequenceIndex, int questionsTotalNumber) {

            this.id = id;
            this.setId = setId;
            this.title = title;
            this.type = type;
            this.answered = answered;
            this.rightAnswered = rightAnswered;
            this.canAnswer = canAnswer;
            this.duration = duration;
            this.sequenceIndex = sequenceIndex;
            this.questionsTotalNumber = questionsTotalNumber;
        }
    }


    /**
     * Mutable record of one answer option as read from the JSON.
     */
    public static class PollAnswer {

        public long id;
        public String title;
        public int answeredCounter;
        public boolean userAnswer;
        public boolean rightAnswer;


        public PollAnswer(long id, String title, boolean userAnswer, int answeredCounter, boolean rightAnswer) {
            this.id = id;
            this.title = title;
            this.userAnswer = userAnswer;
            this.answeredCounter = answeredCounter;
            this.rightAnswer = rightAnswer;
        }
    }

}
