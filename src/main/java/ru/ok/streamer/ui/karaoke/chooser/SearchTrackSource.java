/*
 * Pages karaoke-track search results for a text query. load runs only when a non-empty query was
 * set through setQuery; otherwise it returns without calling the callback. It sends one batch: a
 * quick video search that yields video ids, then a video.get call that fetches full details for
 * those ids. SearchResultParser turns the combined response into a page of ChooseTrackItem. The
 * anchor from the search part is what the pager hands back to load to get the next page.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.paging.Function;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.PageSource;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class SearchTrackSource implements PageSource<ChooseTrackItem> {

    /**
     * Search text used by every later load; it is read when the request is built, not when it is
     * set.
     */
    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Builds the two-call batch for one page of size results; a null anchor asks for the first
     * page.
     */
    private ApiBatch buildRequest(int size, String anchor) {
        ParamsRequest searchRequest = new ParamsRequest("search.quick")
                .addParam("fields", "video.small_thumbnail_url, video.title, video.id, video.duration")
                .addParam("filters", "[{\"type\": \"video\", \"duration\": \"ANY\", \"providers\": [\"KARAOKE\"]}]")
                .addParam("query", query)
                .addParam("types", "VIDEO")
                .addParam("count", String.valueOf(size));

        if (anchor != null) {
            searchRequest.addParam("anchor", anchor);
        }

        BatchRequests callBatch = new BatchRequests();

        // The vids parameter is filled from the search call's video_ids result, so the search
        // request must be added to the batch before this one.
        ParamsRequest trackRequest = new ParamsRequest("video.get")
                .setSupplier("vids", "search.quick.video_ids")
                .addParam("fields", "video.karaoke_info, video.small_thumbnail_url, video.title, video.id, video.duration, video.description");

        callBatch.add(searchRequest).add(trackRequest);

        return new ApiBatch(callBatch, "karaoke_search");
    }

    @Override
    public void load(String anchor, LoadDirection direction, LoadCallback<PageResult<ChooseTrackItem>> callback, int size) {
        if (query != null && !query.isEmpty()) {
            // The parser runs on the batch response, and its page or error reaches the callback
            // through ApiTask.
            ApiTask<PageResult<ChooseTrackItem>> searchTask = new ApiTask<>(buildRequest(size, anchor), callback, new SearchResultParser(), "karaoke-track-search");
            NetworkExecutor.executor.execute(searchTask);
        }
    }

    /**
     * Reads the batch response keyed by call: search_quick_response gives the paging anchor and
     * video_get_response gives the track objects.
     */
    public static class SearchResultParser implements Function<JsonBody, PageResult<ChooseTrackItem>> {

        @Override
        public PageResult<ChooseTrackItem> call(JsonBody arg) {
            ArrayList<ChooseTrackItem> items = new ArrayList<>();

            String anchor = null;
            try {
                JSONObject response = arg.getJsonObject();
                JSONObject search = response.getJSONObject("search_quick_response");
                // A missing anchor becomes null rather than an empty string.
                anchor = search.optString("anchor", null);
                JSONObject tracks = response.getJSONObject("video_get_response");
                JSONArray tracksArray = tracks.optJSONArray("videos");
                if (tracksArray != null) {
                    for (int i = 0; i < tracksArray.length(); ++i) {
                        JSONObject trackObject = tracksArray.getJSONObject(i);
                        // karaoke_info is optional, and both URLs are then null; if it is present,
                        // url_lyrics and url_minus are required and getString throws when either
                        // is absent.
                        String urlLyrics = trackObject.optJSONObject("karaoke_info") == null ? null : trackObject.getJSONObject("karaoke_info").getString("url_lyrics");
                        String urlMinus = trackObject.optJSONObject("karaoke_info") == null ? null : trackObject.getJSONObject("karaoke_info").getString("url_minus");
                        KaraokeTrack track = new KaraokeTrack(
                                trackObject.getLong("id"),
                                trackObject.getString("title"),
                                trackObject.getString("description"),
                                urlLyrics,
                                urlMinus,
                                trackObject.getString("small_thumbnail_url"),
                                trackObject.getLong("duration")
                                );
                        // The video id serves both as the item's id and inside the track.
                        items.add(new ChooseTrackItem(trackObject.getLong("id"), track));
                    }
                }
                // An empty page passes no anchor, so the pager has nothing to continue from even
                // if the search returned one.
                return new PageResult<>(
                        items,
                        items.isEmpty() ? null : anchor,
                        null
                );
            } catch (JSONException e) {
                // One malformed track fails the whole page, since any missing required field
                // throws out of the loop.
                throw new RuntimeException(e);
            }
        }
    }

}
