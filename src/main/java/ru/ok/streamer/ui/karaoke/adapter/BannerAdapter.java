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

import java.util.ArrayList;

import ru.ok.live.R;
import ru.ok.streamer.ui.karaoke.chooser.ChooseTrackFragment;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
    private Context context;
    /**
     * Starts empty; the constructor adds to it, and setBanners swaps in a different list
     * reference.
     */
    private ArrayList<KaraokeTrack> banners = new ArrayList<>();
    private ChooseTrackFragment.TrackListener bannerListener;

    public void setTrackListener(ChooseTrackFragment.TrackListener listener) {
        bannerListener = listener;
    }

    public BannerAdapter(Context context, ArrayList<KaraokeTrack> trackList) {
        this.context = context;
        // Copies the elements, so later changes to the caller's list do not show up here.
        this.banners.addAll(trackList);
    }

    @Override
    public BannerAdapter.BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_karaoke_banner, parent, false);
        return new BannerViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        KaraokeTrack banner = banners.get(position);
        // Glide is bound to the context given to the constructor; the cover is center-cropped, and
        // the placeholder shows while it loads.
        Glide.with(context)
                .load(banner.getCoverUrl())
                .placeholder(R.drawable.pic_cover_rect)
                .centerCrop()
                .into(holder.cover);
        holder.artist.setText(banner.getArtist());
        holder.title.setText(banner.getTitle());
        // The container and the cover each report the same track.
        holder.container.setOnClickListener(view -> onRowClicked(banner, view));
        holder.cover.setOnClickListener(view -> onCoverClicked(banner, view));
    }

    /**
     * Expects bannerListener to be set already.
     */
    private void onRowClicked(KaraokeTrack banner, View view) {
        bannerListener.onClick(banner);
    }

    private void onCoverClicked(KaraokeTrack banner, View view) {
        bannerListener.onClick(banner);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        View container;
        TextView artist;
        TextView title;

        public BannerViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover_path);
            container = itemView.findViewById(R.id.rl_banner);
            artist = itemView.findViewById(R.id.tv_artist);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    public void setBanners(ArrayList<KaraokeTrack> tracks) {
        // Keeps the caller's list itself rather than copying it, unlike the constructor.
        banners = tracks;
        notifyDataSetChanged();
    }
}
