/*
 * Lists karaoke tracks in a horizontal RecyclerView and relays the user's choices to a Callback.
 * The constructor inflates the layout into this view, and onFinishInflate binds its children and
 * builds the TrackAdapter. loadTracks fetches the top karaoke catalog off the main thread, parses
 * it and posts the list back, optionally picking the first track. onTracksFetched calls the
 * listener directly when autoSelect is set, so setListener must come first. applyOrientation
 * rearranges the back button, title and height between portrait and landscape.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.karaoke.adapter.TrackAdapter;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class TracksPanel extends RelativeLayout {
    private Callback listener;

    private Button backButton;
    private TextView titleView;
    private RecyclerView tracksRecycler;
    private TrackAdapter adapter;
    private LinearLayout songsLayout;
    View loadingSpinner;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public TracksPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.karaoke_panel_tracks, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are already present because the constructor inflated them, so these lookups
        // succeed.
        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.tv_tracks_title);
        tracksRecycler = findViewById(R.id.rv_tracks);
        loadingSpinner = findViewById(R.id.loading_spinner);
        songsLayout = findViewById(R.id.ll_songs);
        backButton.setOnClickListener(this::onBackClicked);

        setupRecycler();
    }

    private void onBackClicked(View view){
        if(listener != null) listener.onBack();
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tracksRecycler.setLayoutManager(layoutManager);

        adapter = new TrackAdapter(getContext(), this::onTrackSelected);
        tracksRecycler.setAdapter(adapter);
    }

    private void onTrackSelected(KaraokeTrack track) {
        if(listener != null) listener.onTrackPicked(track);
    }

    public void setTracksList(List<KaraokeTrack> data){
        adapter.setTracks(data);
        // An empty list keeps the loading spinner showing, so a catalog with no videos looks the
        // same as one still loading.
        loadingSpinner.setVisibility(data.size() > 0 ? GONE : VISIBLE);
    }

    public void applyOrientation(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleView.setVisibility(VISIBLE);
            // Visibility is read before the move so the shown or hidden state carries across; a
            // hidden button stays INVISIBLE in portrait, keeping its slot at index 0 of the
            // vertical list, and becomes GONE in landscape.
            int visibility = backButton.getVisibility();
            songsLayout.setOrientation(LinearLayout.VERTICAL);
            songsLayout.removeView(backButton);
            songsLayout.addView(backButton, 0);
            backButton.setVisibility(visibility == INVISIBLE || visibility == GONE ? INVISIBLE : VISIBLE);
            findViewById(R.id.line).setVisibility(VISIBLE);
            setHeight((int) UiUtils.dpToPx(getContext(), 180));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            backButton.setLayoutParams(params);
        } else {
            titleView.setVisibility(GONE);
            findViewById(R.id.line).setVisibility(GONE);
            setHeight((int) UiUtils.dpToPx(getContext(), 120));
            int visibility = backButton.getVisibility();
            songsLayout.removeView(backButton);
            songsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // In the horizontal row the button goes to index 1, after the first child, and the
            // panel shrinks from 180 dp to 120 dp as the title and the line view are hidden.
            songsLayout.addView(backButton, 1);
            backButton.setVisibility(visibility == INVISIBLE || visibility == GONE ? GONE : VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            backButton.setLayoutParams(params);
        }
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // This changes the existing params, so the panel must already have layout params from its
        // parent; requestLayout makes the new height take effect.
        params.height = height;
        requestLayout();
    }

    void loadTracks(boolean autoSelect){
        // The fetch and parsing run on NetworkExecutor; views are touched only from the posted
        // callback.
        NetworkExecutor.execute(() -> fetchTracks(autoSelect));
    }

    private void fetchTracks(boolean autoSelect){
        // Asks for up to 20 videos of the KARAOKE_TOP catalog with the fields the parser reads
        // below.
        ParamsRequest request = new ParamsRequest("video.getCatalog")
                .addParam("catalog", "KARAOKE_TOP")
                .addParam("fields", "video.karaoke_info, video.small_thumbnail_url, video.title, video.id, video.duration")
                .addParam("count","20");

        JsonBody response;
        try {
            response = ApiClient.getInstance().execute(request);
        } catch (ApiException e) {
            DebugLog.error(e);
            // On an API error nothing is posted, so the spinner keeps showing and autoSelect has
            // no effect.
            return;
        }
        try {
            JSONObject jsonResponse = response.getJsonObject();
            Log.e("TRACKS", "TRACKS " + jsonResponse.toString());
            final ArrayList<KaraokeTrack> tracks = new ArrayList<>();
            JSONArray videos = jsonResponse.getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject jsonObject = videos.getJSONObject(i);
                // A missing field, including either URL inside karaoke_info, throws and drops the
                // whole list, not only that item.
                KaraokeTrack track = new KaraokeTrack(
                        jsonObject.getLong("id"),
                        jsonObject.getString("title"),
                        "ARTIST",
                        jsonObject.getJSONObject("karaoke_info").getString("url_lyrics"),
                        jsonObject.getJSONObject("karaoke_info").getString("url_minus"),
                        jsonObject.getString("small_thumbnail_url"),
                        jsonObject.getLong("duration")
                );
                tracks.add(track);
            }
            // View.post moves the result to the main thread, where setTracksList can touch the
            // adapter and spinner.
            tracksRecycler.post(() -> onTracksFetched(tracks, autoSelect));
        } catch (JSONException e1) {
            DebugLog.error(e1);
        }
    }

    private void onTracksFetched(ArrayList<KaraokeTrack> tracks, boolean autoSelect) {
        setTracksList(tracks);
        if(autoSelect && !tracks.isEmpty()) {
            listener.onTrackPicked(tracks.get(0));
        }
    }

    interface Callback {
        void onTrackPicked(KaraokeTrack track);
        void onBack();
    }
}
