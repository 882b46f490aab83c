/*
 * Drives one statistics layout through three exclusive panels: progress, error and content. load
 * detaches any earlier task, shows progress and runs a video.get call whose body parse turns into
 * a Broadcast; the callback then either binds it or shows the error panel. bind can also be called
 * directly with stats already at hand. cancel detaches the running task's result handler and
 * forgets it, and the fragments call it when their view goes away.
 */
package ru.ok.streamer.ui.statistics;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.a.p.b.stats.VideoStatsParser;
import ru.ok.json.JsonBody;
import ru.ok.live.R;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.ui.statistics.widgets.StatisticsCounterView;
import ru.ok.streamer.ui.statistics.widgets.StatisticsTimeView;
import ru.ok.streamer.ui.statistics.widgets.charts.LikesLineChart;
import ru.ok.streamer.ui.statistics.widgets.charts.StatisticsLineChart;
import ru.ok.video.broadcast.Broadcast;

/**
 * Fills fragment_statistics_camera with a video's live statistics (Broadcast: likes, comments,
 * view time, viewers peak, songs and the likes/viewers history), loading them with video.get
 * when they are not at hand. Used by both statistics fragments.
 */
final class StatisticsBinder {
    private final View root;
    /**
     * The one running load, or null; each load replaces it.
     */
    private ApiTask<Broadcast> task;

    StatisticsBinder(View root) {
        this.root = root;
    }

    void load(String videoId) {
        // Detaches an earlier load before starting a new one.
        cancel();
        show(R.id.stats_progress);
        ParamsRequest request = new ParamsRequest("video.get")
                .addParam("vids", videoId)
                .addParam("fields", "video.id, video.live_movie_stats");
        task = new ApiTask<>(request, new LoadCallback<Broadcast>() {
            @Override
            public void onSuccess(Broadcast result) {
                // A parsed answer without stats shows the error panel, the same as a failed call.
                if (result == null) {
                    show(R.id.stats_error);
                } else {
                    bind(result);
                }
            }

            @Override
            public void onError(Exception e) {
                show(R.id.stats_error);
            }
        }, StatisticsBinder::parse, "statistics").execute();
    }

    /**
     * The first video's live_movie_stats; null when the answer has none.
     */
    static Broadcast parse(JsonBody body) {
        try {
            JSONArray videos = body.getJsonObject().optJSONArray("videos");
            // A missing or empty videos array, missing stats or malformed JSON each give null,
            // which load shows as the error panel.
            JSONObject video = videos != null && videos.length() > 0 ? videos.getJSONObject(0) : null;
            JSONObject stats = video != null ? video.optJSONObject("live_movie_stats") : null;
            return stats != null ? VideoStatsParser.parseStats(stats) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    void bind(Broadcast stats) {
        // Broadcast keeps the totals in constructor order: likes, comments, view time, viewers
        // peak, songs.
        ((StatisticsCounterView) root.findViewById(R.id.stats_likes)).setCount(stats.totalLikes);
        ((StatisticsCounterView) root.findViewById(R.id.stats_comments)).setCount(stats.totalComments);
        ((StatisticsCounterView) root.findViewById(R.id.stats_viewers_peak)).setCount(stats.getViewersPeak());
        ((StatisticsCounterView) root.findViewById(R.id.stats_songs)).setCount(stats.songCount);
        ((StatisticsTimeView) root.findViewById(R.id.stats_view_time)).setTime(stats.getTotalViewTime());
        ((StatisticsLineChart) root.findViewById(R.id.stats_chart)).setChartData(stats);
        ((LikesLineChart) root.findViewById(R.id.stats_likes_chart)).setChartData(stats);
        // Content is shown only after every view has been filled.
        show(R.id.stats_content);
    }

    private void show(int id) {
        // Exactly one of the three panels is visible; any other id hides all three.
        root.findViewById(R.id.stats_progress).setVisibility(id == R.id.stats_progress ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.stats_error).setVisibility(id == R.id.stats_error ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.stats_content).setVisibility(id == R.id.stats_content ? View.VISIBLE : View.GONE);
    }

    void cancel() {
        if (task != null) {
            task.resultHandler.detach();
            task = null;
        }
    }
}
