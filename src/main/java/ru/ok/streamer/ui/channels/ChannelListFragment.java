/*
 * Base fragment for a paged list of channels. It builds a ChannelAdapter with itself as both the
 * channel listener and the movie listener, and subclasses supply the source string. That string
 * tags the adapter, the scroll statistics and every player launch. A click on a channel's info
 * block opens its profile. A tap on a movie thumbnail arrives in onMoviePreview with a window of
 * neighbouring video ids and previews, built by buildVideoMap, and starts the player. The scroll
 * listener added in onCreateView is removed again in onDestroyView.
 */
package ru.ok.streamer.ui.channels;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.live.R;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.channels.adapter.ChannelAdapter;
import ru.ok.streamer.ui.channels.profile.ChannelProfileActivity;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.player.PlayerActivity;

public abstract class ChannelListFragment extends ScrollPagingFragment implements ChannelAdapter.ChannelItemListener, MovieClickListener {

    private static final String LOG_TAG = "ru.ok.streamer.ui.channels.d";

    /**
     * Set only by createChannelAdapter, so it refers to the adapter from the most recent call.
     */
    protected ChannelAdapter channelAdapter;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Delegating here lets a subclass override createChannelAdapter to swap the adapter while
        // keeping the listener wiring.
        return createChannelAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A new listener is added each time the view is created. onDestroyView() clears all scroll listeners,
        // so a recreated view does not collect duplicates.
        ScrollListener scrollListener = new ScrollListener(getSource());
        recyclerView.addOnScrollListener(scrollListener);
        // The bottom padding equals the bottom bar height, as on the Top tab: the last row rises above the bar.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_full_height));
        // Without clipToPadding false, rows scrolling into the padding would be clipped instead of
        // drawing behind the bottom bar.
        recyclerView.setClipToPadding(false);
        return view;
    }

    protected ChannelAdapter createChannelAdapter() {
        // The adapter gets the same source string as the scroll listener, so rows and scroll stats
        // report the same list.
        channelAdapter = new ChannelAdapter(getActivity(), getSource());
        channelAdapter.setItemListener(this);
        channelAdapter.setMovieListener(this);
        return channelAdapter;
    }

    /**
     * Names the list this fragment shows. It is compared with VideoSource.top.name() in
     * onMoviePreview and is passed to the adapter, the scroll listener and the player.
     */
    protected abstract String getSource();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onChannelClick(View v, ChannelItem item) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the click is dropped instead of starting the
        // profile.
        if (activity != null)
            ChannelProfileActivity.start(activity, item);
    }

    /**
     * The channel rows report only onMoviePreview; nothing here raises an owner click.
     */
    @Override
    public void onMovieClick(View v, Video video) {
    }

    @Override
    public void onMoviePreview(View v, List<String> videoIds, HashMap<String, MovieTag> thumbnail, int position) {

        // position indexes videoIds, not the adapter: the strip passes it relative to the window
        // it built, for example 5 when the tapped movie is the sixth id in the window.
        String videoId = videoIds.get(position);
        MovieTag movie = thumbnail.get(videoId);

        Log.d(LOG_TAG, "select video: " + videoId);
        String source = getSource();

        // Top list with vertical swipe opens the player together with the neighbouring videos
        if (TextUtils.equals(VideoSource.top.name(), source) && ru.ok.streamer.app.pms.PMS.getBoolean("verticalswipe", false)) {
            // Passing the whole id list, the preview map and the position lets the player move
            // through the neighbours, and its result comes back to the activity under request code
            // 443.
            new PlayerActivity.Builder(videoId, source)
                    .setBackgrounds(videoIds, thumbnail, position)
                    .startForResult(getActivity(), 443);
        } else {
            // Otherwise only the tapped video opens, with its single preview as the background,
            // started from the clicked view's context.
            new PlayerActivity.Builder(videoId, source)
                    .setMovieBackground(movie)
                    .start(v.getContext());
        }

    }

    /**
     * Block clicks are accepted and ignored.
     */
    public void onBlockClick(View v, Video video) {
    }

    /**
     * Builds an ordered id list plus an id-to-preview map, picking each preview at the screen's
     * preview size. A repeated stream id appears twice in the list but keeps only the last preview
     * in the map. An empty stream list gives two empty containers.
     */
    public static Pair<List<String>, HashMap<String, MovieTag>> buildVideoMap(Context activity, List<Stream> streamList) {
        Pair<List<String>, HashMap<String, MovieTag>> map = new Pair<>(new ArrayList<>(), new HashMap<>());
        for (Stream stream : streamList) {
            map.first.add(stream.id);
            MovieTag tag = stream.getPreview(UiUtils.getPreviewSize(activity));
            map.second.put(stream.id, tag);
        }
        return map;
    }
}
