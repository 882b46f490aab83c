/*
 * Parses per-answer counters for one poll question. parse reads questionId, then stores each entry
 * of the counters object in a LongSparseArray keyed by answer id. The sequence number comes from
 * nextSeq() rather than from the JSON.
 */
package ru.ok.streamer.annotation;

import android.text.TextUtils;
import android.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.Message2;

public class PollQuestionStatsAnnotation extends Message2 {

    public final long questionId;
    public final LongSparseArray<Integer> counters = new LongSparseArray<>();

    public PollQuestionStatsAnnotation(int seq, long questionId) {
        super("ANNOTATION_POLL_QUESTION_STATS", seq);
        this.questionId = questionId;
    }

    public void addCounter(long answer, int counter) {

        // append accepts keys in any order, though it is fastest only when keys rise.
        counters.append(answer, counter);
    }

    public static PollQuestionStatsAnnotation parse(JSONObject data) {

        long questionId = data.optLong("questionId");

        PollQuestionStatsAnnotation anno = new PollQuestionStatsAnnotation(nextSeq(), questionId);

        JSONObject countersObj = data.optJSONObject("counters");

        if (countersObj != null) {
            JSONArray names = countersObj.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        int count = countersObj.optInt(key);
                        // Keys must be decimal ids: a key such as "abc" makes Long.valueOf throw
                        // NumberFormatException out of parse. Empty keys are skipped above.
                        anno.addCounter(Long.valueOf(key), count);
                    }
                }
            }
        }

        return anno;
    }
}
