/*
 * Lists a channel's videos page by page by filling in the hooks of PagedMoviesFragment. The
 * channel is passed in the fragment arguments and handed to a PagedVideoLoader tagged
 * "videos_channel". Rows come from a ChannelMovieAdapter that reports clicks to this fragment, and
 * an empty result shows the videos-empty preset.
 */
package ru.ok.streamer.ui.channels.profile;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.movies.ListResult;
import ok.android.api.a.movies.PagedVideoLoader;

import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.channels.adapter.ChannelMovieAdapter;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.PagedMoviesFragment;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class ChannelVideosFragment extends PagedMoviesFragment {

  @Override
  protected RecyclerView.Adapter createAdapter() {
    return createMovieListAdapter();
  }

  /**
   * Stores the channel under "extra_channel"; getChannel reads it back from the arguments on each
   * call.
   */
  public static ChannelVideosFragment newInstance(ChannelItem channel) {
    ChannelVideosFragment fragment = new ChannelVideosFragment();
    Bundle args = new Bundle();
    args.putParcelable("extra_channel", channel);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Bottom space of 112dp is reserved only when hosted in MainActivity; with clipToPadding off,
    // rows can still scroll into that space instead of being cut off at its edge.
    if (getActivity() instanceof MainActivity) {
      recyclerView.setPadding(0, 0, 0,
          UiUtils.dpToPxInt(getActivity(), 112));
      recyclerView.setClipToPadding(false);
    }
  }

  private ChannelItem getChannel() {
    return getArguments().getParcelable("extra_channel");
  }

  @Override
  protected androidx.loader.content.Loader<ListResult<Video>> createLoader() {
    // A new loader gets the channel from the arguments, so it survives fragment recreation.
    return new PagedVideoLoader(getActivity(), getChannel(), "videos_channel");
  }

  @Override
  protected String getListType() {
    return VideoSource.channel_videos.name();
  }

  protected boolean isChannelList() {
    return true;
  }

  protected MovieListAdapter createMovieListAdapter() {
    ChannelMovieAdapter channelMovieAdapter = new ChannelMovieAdapter(getContext());
    channelMovieAdapter.setClickListener(this);
    return channelMovieAdapter;
  }

  @Override
  protected MovieItemDecoration createItemDecoration() {
    // Spacing argument 0 for channel rows.
    return new MovieItemDecoration(getActivity(), 0);
  }

  @Override
  protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
    return EmptyViewPresets.videosEmpty;
  }
}
