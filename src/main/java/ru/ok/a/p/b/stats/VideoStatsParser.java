/*
 * Reads broadcast statistics from a JSON object into a Broadcast. The five totals go to the
 * constructor, and an optional history object then supplies a start timestamp, a step and three
 * arrays of values. parsePoints turns each array into ScoredItems whose first argument is the
 * index times the step, so all three histories share the same spacing.
 */
package ru.ok.a.p.b.stats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.broadcast.ScoredItem;

public class VideoStatsParser {

    public static Broadcast parseStats(JSONObject root) {
        // Missing totals read as 0.
        int totalLikes = root.optInt("total_likes");
        int totalComments = root.optInt("total_comments");
        long totalViewTime = root.optLong("total_view_time");
        int viewersPeak = root.optInt("viewers_peak");
        int songCount = root.optInt("song_count");
        Broadcast info = new Broadcast(totalLikes, totalComments, totalViewTime,
                viewersPeak, songCount);
        JSONObject history = root.optJSONObject("history");
        // Without history, the Broadcast keeps only its totals, and timestamp and historyStep are
        // left as the constructor set them.
        if (history != null) {
            info.timestamp = history.optLong("start");
            // The history "step" goes into historyStep and also sets the spacing between points.
            int step = info.historyStep = history.optInt("step");
            JSONArray values;

            // Comments go to commentsHistory, likes to likesHistory and viewers_peak to viewersPeakHistory. A missing
            // array leaves its list unchanged.
            if (null != (values = history.optJSONArray("comments"))) {
                List<ScoredItem> points = parsePoints(values, step);
                info.commentsHistory.addAll(points);
            }
            if (null != (values = history.optJSONArray("likes"))) {
                List<ScoredItem> points = parsePoints(values, step);
                info.likesHistory.addAll(points);
            }
            if (null != (values = history.optJSONArray("viewers_peak"))) {
                List<ScoredItem> points = parsePoints(values, step);
                info.viewersPeakHistory.addAll(points);
            }
        }
        return info;
    }

    private static List<ScoredItem> parsePoints(JSONArray values, int step) {
        List<ScoredItem> items = new ArrayList<ScoredItem>();
        for (int i = 0; i < values.length(); i++) {
            // Non-numeric entries become 0 through optInt. With step 60, the values [5, 7, 9] give
            // the items (0, 5), (60, 7) and (120, 9).
            int vl = values.optInt(i);
            items.add(new ScoredItem(step * i, vl));
        }
        return items;
    }
}
