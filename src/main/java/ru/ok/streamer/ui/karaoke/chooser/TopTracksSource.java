/*
 * Pages a catalog of top karaoke tracks filtered by genre. The genre comes from setQuery and is
 * sent as karaoke_genre. load does nothing until it holds a non-empty value. Each load sends one
 * video.getCatalog request, with the anchor for pages after the first, through the network
 * executor. TopTracksParser reads the anchor and the videos array from the top level of the
 * response and builds the page of ChooseTrackItem.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.request.ParamsRequest;
import ru.ok.json.JsonBody;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.paging.Function;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.PageSource;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class TopTracksSource implements PageSource<ChooseTrackItem> {

    /**
     * Despite the name, this value is the genre passed as karaoke_genre.
     */
    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void load(String anchor, LoadDirection direction, LoadCallback<PageResult<ChooseTrackItem>> callback, int size) {
        // The field is read once, so the check and the request use the same value even if setQuery
        // runs meanwhile.
        String query = this.query;
        if (query != null && !query.isEmpty()) {
            ParamsRequest request = new ParamsRequest("video.getCatalog")
                    .addParam("catalog", "KARAOKE_TOP")
                    .addParam("fields", "video.karaoke_info, video.small_thumbnail_url, video.title, video.id, video.duration, video.description")
                    .addParam("karaoke_genre", query)
                    .addParam("count", String.valueOf(size));

            // No anchor means the first page; later pages send the anchor returned by the previous
            // response.
            if (anchor != null) {
                request.addParam("anchor", anchor);
            }

            ApiTask<PageResult<ChooseTrackItem>> task = new ApiTask<>(request, callback, new TopTracksParser(), "tracks-repository");
            NetworkExecutor.executor.execute(task);
        }
    }

    public static class TopTracksParser implements Function<JsonBody, PageResult<ChooseTrackItem>> {

        @Override
        public PageResult<ChooseTrackItem> call(JsonBody arg) {
            ArrayList<ChooseTrackItem> items = new ArrayList<>();

            String anchor = null;
            try {
                JSONObject response = arg.getJsonObject();
                Log.e("KARAOKE", "RESULT " + response.toString());
                // Unlike the search batch, the anchor sits at the top level of the response.
                anchor = response.optString("anchor", null);
                JSONArray tracks = response.optJSONArray("videos");
                if (tracks != null) {
                    for (int i = 0; i < tracks.length(); ++i) {
                        JSONObject trackObject = tracks.getJSONObject(i);

                        // karaoke_info is optional and both URLs are then null, but if it is
                        // present both keys must exist or the page fails.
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
                        items.add(new ChooseTrackItem(trackObject.getLong("id"), track));
                    }
                }
                // An empty page carries a null anchor, so paging stops there.
                return new PageResult<>(
                        items,
                        items.isEmpty() ? null : anchor,
                        null
                );
            } catch (JSONException e) {
                // Any missing required field throws out of the loop, so one bad track loses the
                // whole page.
                throw new RuntimeException(e);
            }
        }
    }
}
