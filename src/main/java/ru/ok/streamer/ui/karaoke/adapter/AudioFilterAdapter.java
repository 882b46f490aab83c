/*
 * Shows a list of audio filters in a RecyclerView and keeps exactly one of them marked as
 * selected, drawing it with its normal icon and every other filter with its disabled icon. The
 * selection starts at the first filter and changes either through selectFilter from outside or
 * through a tap on a row, and a tap also reports the filter and its adapter position to the
 * listener. Each change rebinds the whole list with notifyDataSetChanged, so both the old and the
 * new selected row redraw.
 */
package ru.ok.streamer.ui.karaoke.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.ui.karaoke.model.AudioFilter;

public class AudioFilterAdapter extends RecyclerView.Adapter<AudioFilterAdapter.FilterViewHolder> {
    private List<AudioFilter> filters;
    /**
     * Null only when the constructor receives an empty list, in which case there are no rows to
     * bind.
     */
    private AudioFilter selectedFilter = null;
    private AudioFilterListener listener;

    public AudioFilterAdapter(List<AudioFilter> filters, AudioFilterListener listener) {
        this.filters = filters;
        // The first filter starts selected; an empty list leaves no selection.
        if (filters.size() > 0) {
            this.selectedFilter = filters.get(0);
        }
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.karaoke_item_audio_filter, parent, false);

        return new FilterViewHolder(view);
    }

    /**
     * Positions outside 0..size-1, such as -1 or size, are ignored; a valid position redraws every
     * row.
     */
    public void selectFilter(int position) {
        if (position >= 0 && position < filters.size()) {
            selectedFilter = filters.get(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        final AudioFilter filter = filters.get(position);

        // The row's selected state compares filters with equals, while the icon choice below
        // compares their getId values.
        holder.itemView.setSelected(filter.equals(selectedFilter));
        holder.image.setImageResource(filter.getId() == selectedFilter.getId()
                ? filter.getIconRes()
                : filter.getDisabledIconRes());
        holder.title.setText(filter.getNameRes());
        // Tapping an unselected row makes its filter the selection and redraws the list. Tapping
        // the already selected row changes nothing but still notifies the listener. The position
        // reported is taken at tap time from getAdapterPosition.
        holder.itemView.setOnClickListener(v -> {
            if (!v.isSelected()) {
                holder.itemView.setSelected(true);
                notifyDataSetChanged();
                selectedFilter = filter;
                notifyDataSetChanged();
            }
            if (listener != null) {
                listener.onAudioFilterSelected(filter, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return filters == null ? 0 : filters.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;

        public FilterViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
        }
    }

    public interface AudioFilterListener {
        void onAudioFilterSelected(AudioFilter filter, int position);
    }
}
