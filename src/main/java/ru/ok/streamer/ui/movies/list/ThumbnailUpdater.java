/*
 * Refreshes the thumbnails of the videos visible in a RecyclerView on a fixed period. Each Handler
 * tick collects the ids of up to 100 visible items and posts fetchThumbnails under a UiHelper
 * token. fetchThumbnails requests thumbnail fields from the API and parses them into maps. The UI
 * thread then hands those maps to the adapter and schedules the next tick. start() and stop()
 * switch the cycle through the running flag, and stop() also clears pending ticks and tokened
 * tasks.
 */
package ru.ok.streamer.ui.movies.list;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.api.channels.CatalogLoader;
import ok.android.client.ApiClient;
import ru.ok.api.video.model.MovieTag;
import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

/**
 * Thumbnails update logic helper.
 */
public final class ThumbnailUpdater {

    /**
     * Groups the fetch tasks posted through UiHelper so that stop() can cancel them together.
     */
    private final int token = UiHelper.newToken();
    private boolean running;
    private final long periodMs;
    private final MovieListAdapter adapter;
    private final RecyclerView recyclerView;
    /**
     * Uses message what 0 for the tick. scheduleNext sends it and stop removes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            Set<String> ids = new HashSet<>();
            int p1 = Math.max(0, lm.findFirstVisibleItemPosition());
            // findLastVisibleItemPosition returns NO_POSITION (-1) when nothing is laid out. p2 is
            // then below p1, the loop does not run, and the tick only reschedules.
            int p2 = Math.min(adapter.getItemCount() - 1, lm.findLastVisibleItemPosition());
            // Caps one request at 100 ids. A HashSet drops repeated ids.
            for (int i = p1; i <= p2 && ids.size() < 100; i++) {
                ids.add(adapter.getItem(i).id);
            }

            if (ids.isEmpty()) {
                scheduleNext();
                return;
            }
            // The fetch runs as a tokened task with no delay. The next tick is scheduled only
            // after its results are applied, so fetches never overlap.
            UiHelper.postDelayed(token, () -> fetchThumbnails(ids), 0l);
        }

        private void fetchThumbnails(Set<String> ids) {
            // With the catalog base URL, only the id and the base thumbnail are requested.
            // Otherwise the request asks for each sized thumbnail field.
            VideosGetRequest r = CatalogLoader.useCatalogBaseUrl ? new VideosGetRequest(ids,
                    VideoListField.ID,
                    VideoListField.THUMBNAIL_BASE)
                    : new VideosGetRequest(ids,
                    VideoListField.ID,
                    VideoListField.THUMBNAIL,
                    VideoListField.THUMBNAIL_BIG,
                    VideoListField.THUMBNAIL_SMALL,
                    VideoListField.THUMBNAIL_HIGH,
                    VideoListField.THUMBNAIL_HD,
                    VideoListField.INTERNAL_PIC_ALLOW_EMPTY
            );
            final Map<String, List<MovieTag>> newThumbnails = new HashMap<>();
            final Map<String, String> newBaseThumbnails = new HashMap<>();
            // Any failure during the request or the parsing is logged. Whatever was collected up
            // to that point, possibly nothing, is still applied, so the cycle keeps running.
            try {
                JSONObject json = ApiClient.getInstance().execute(r).getJsonObject();
                JSONArray videos = json.optJSONArray("videos");
                for (int i = 0; videos != null && i < videos.length(); i++) {
                    JSONObject item = videos.optJSONObject(i);
                    if (item == null) continue;
                    String id = item.optString("id");
                    if (TextUtils.isEmpty(id)) continue;
                    List<MovieTag> tags = new ArrayList<>();
                    // The default of null means a video without base_thumbnail_url adds no entry
                    // to the base map.
                    String baseThumbnailUrl = item.optString("base_thumbnail_url", null);
                    if (baseThumbnailUrl != null) {
                        newBaseThumbnails.put(id, baseThumbnailUrl);
                    }
                    // Sized thumbnails are parsed into MovieTag entries. Only videos that yield at
                    // least one are stored.
                    VideoJsonParser.addThumbnails(item, tags);
                    if (!tags.isEmpty()) {
                        newThumbnails.put(id, tags);
                    }
                }
            } catch (Exception e) {
                DebugLog.error(e);
            }

            // Adapter updates and rescheduling must happen on the UI thread, so the results are
            // passed back there.
            ThreadUtil.runOnUiThread(() -> applyThumbnails(newThumbnails, newBaseThumbnails));
        }

        private void applyThumbnails(Map<String, List<MovieTag>> newThumbnails, Map<String, String> newBaseThumbnails) {
            // Reschedules before applying, so the next tick is queued even when nothing came back.
            scheduleNext();
            if (!newThumbnails.isEmpty()) {
                adapter.addPhotoUrls(newThumbnails, newBaseThumbnails);
            } else if (!newBaseThumbnails.isEmpty()) {
                adapter.addPhotoUrls(newThumbnails, newBaseThumbnails);
            }
        }
    };

    public ThumbnailUpdater(MovieListAdapter adapter, RecyclerView recyclerView) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        // Default period is 15000 ms unless PMS overrides thumb.update.period.
        periodMs = PMS.getLong("thumb.update.period", 15000);
    }

    public void start() {
        running = true;
        scheduleNext();
    }

    public void stop() {
        running = false;
        // Clears a queued tick and any fetch task still pending under the token. A fetch that is
        // already running can still call applyThumbnails, but scheduleNext then does nothing
        // because running is false.
        handler.removeMessages(0);
        UiHelper.cancel(token);
    }

    /**
     * The running check stops the cycle after stop(), even when a late callback arrives.
     */
    private void scheduleNext() {
        if (running) {
            handler.sendEmptyMessageDelayed(0, periodMs);
        }
    }
}
