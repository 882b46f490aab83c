/*
 * Lists karaoke tracks with a rounded cover image and a title, and reports row taps to a
 * TrackClickListener. Tracks arrive through setTracks, which swaps the list reference and rebinds
 * every row. Before that call the list is null and getItemCount reports zero rows. Each bind loads
 * the cover through Glide with a rounded-corner transformation whose radius is derived from 60 dp
 * for the current context.
 */
package ru.ok.streamer.ui.karaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;
import ru.ok.streamer.utils.glide.RoundedCornersTransformation;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
    private Context context;
    private TrackClickListener listener;

    /**
     * Null until setTracks is called.
     */
    private List<KaraokeTrack> tracks;

    public TrackAdapter(Context context, TrackClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTracks(List<KaraokeTrack> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.karaoke_item_track, parent, false);

        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        final KaraokeTrack track = tracks.get(position);

        // A new transformation is built on every bind, with the radius converted from dp to pixels
        // for this context.
        RoundedCornersTransformation transformation =
                new RoundedCornersTransformation(UiUtils.dpToPx(context, 60));
        Glide.with(context)
                .load(track.getCoverUrl())
                .transform(transformation)
                .centerCrop()
                .placeholder(R.drawable.track_placaholder)
                .into(holder.cover);
        holder.title.setText(track.getTitle());
        holder.itemView.setOnClickListener(v -> onTrackItemClicked(track, v));
    }

    /**
     * With no listener, taps are ignored.
     */
    private void onTrackItemClicked(KaraokeTrack track, View v) {
        if (listener != null) {
            listener.onTrackClicked(track);
        }
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public interface TrackClickListener {
        void onTrackClicked(KaraokeTrack track);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView title;

        public TrackViewHolder(View itemView) {
            super(itemView);

            itemView.setClickable(true);
            cover = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
        }
    }
}
