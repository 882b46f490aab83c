/*
 * One row of ChooseTrackFragment's paged track list, rendered by ItemsAdapter. The shared
 * holderFactory inflates the track layout and wraps it in a view holder. bind loads the cover
 * through Glide, fills the artist and a one-line title, and wires up taps. The click listener is
 * not stored in the item; bind reads it from the adapter's extras under TRACK_CLICKER, which the
 * fragment puts in before any items are added. Taps on the row and on its background both pass the
 * track to that listener.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.ok.live.R;
import ru.ok.streamer.paging.adapter.ExtraKey;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class ChooseTrackItem extends ItemsAdapter.Item {
  /**
   * A single static instance is used both by the constructor and by the fragment's registerFactory
   * call, which ties items to this view type.
   */
  public static final ItemsAdapter.ItemFactory holderFactory = new ItemsAdapter.ItemFactory() {
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
      View view = LayoutInflater
          .from(parent.getContext())
          .inflate(R.layout.karaoke_item_track, parent, false);

      return new ChooseTrackItemViewHolder(view);
    }
  };

  public static final ExtraKey<ChooseTrackFragment.TrackListener> TRACK_CLICKER = new ExtraKey<>("track.clicker");

  final KaraokeTrack track;

  /**
   * The id is passed on to ItemsAdapter.Item together with the shared factory.
   */
  public ChooseTrackItem(long id, KaraokeTrack track) {
    super(ChooseTrackItem.holderFactory, id);
    this.track = track;
  }

  @Override
  public void bind(RecyclerView.ViewHolder holder, ItemsAdapter adapter, int position) {
    // The listener is looked up on every bind, so a change to the extra reaches a row only when it
    // is bound again.
    ChooseTrackFragment.TrackListener clickListener = adapter.getExtra(TRACK_CLICKER);
    ChooseTrackItemViewHolder vh = ((ChooseTrackItemViewHolder) holder);
    Context context = holder.itemView.getContext();
    String coverUrl = this.track.getCoverUrl();

    // Unlike the other track lists, no placeholder is set here, so a recycled row keeps its old
    // image until the new cover loads.
    Glide.with(context)
        .load(coverUrl)
        .centerCrop()
        .into(vh.cover);
    vh.artist.setText(track.getArtist());
    vh.title.setText(track.getTitle());
    // Set on every bind so that titles stay on a single line.
    vh.title.setMaxLines(1);

    // The background view and the whole row each forward the same track.
    vh.background.setOnClickListener(view -> onBackgroundClicked(clickListener, view));
    vh.itemView.setOnClickListener(view -> onRowClicked(clickListener, view));
  }

  private void onRowClicked(ChooseTrackFragment.TrackListener clickListener, View view) {
    clickListener.onClick(track);
  }

  private void onBackgroundClicked(ChooseTrackFragment.TrackListener clickListener, View view) {
    clickListener.onClick(track);
  }

  private static class ChooseTrackItemViewHolder extends RecyclerView.ViewHolder {

    ImageView cover;
    TextView artist;
    TextView title;
    View background;

    public ChooseTrackItemViewHolder(View itemView) {
      super(itemView);
      cover = itemView.findViewById(R.id.iv_song_art);
      background = itemView.findViewById(R.id.rl_background);
      artist = itemView.findViewById(R.id.tv_artist);
      title = itemView.findViewById(R.id.tv_title);
    }

  }
}
