/*
 * Binds a list of Filter objects into RecyclerView rows, each showing a preview image, a title, a
 * shadow overlay and a download progress indicator. setFilters replaces the list and redraws every
 * row. onBindViewHolder picks the preview from a drawable resource, a URL loaded through Glide, or
 * a default drawable, and asks the FilterListCache for each filter's download state. A click
 * records that row's filter as the one selected filter, redraws all rows so only it is
 * highlighted, then passes the filter and its position to the listener.
 */
package ru.ok.streamer.ui.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.grafika.filters.model.Filter;
import com.bumptech.glide.Glide;

import java.util.List;

import ru.ok.live.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private final FilterListCache filterSource;
    private List<Filter> filters;

    /**
     * Starts as Filter.original(), so before any click the row whose filter equals the original
     * one is drawn as selected; matching uses equals, not identity.
     */
    private Filter selectedFilter = Filter.original();

    private OnFilterClickListener listener;

    FilterAdapter(OnFilterClickListener listener, FilterListCache filterSource) {
        this.listener = listener;
        this.filterSource = filterSource;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        notifyDataSetChanged();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.filter_list_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        final Filter filter = filters.get(position);

        // Selection is recomputed on every bind, so a recycled row never keeps another row's
        // highlight.
        holder.itemView.setSelected(filter.equals(selectedFilter));
        // Reset first because only the URL branch below may show the shadow; resource and default
        // previews always end up without it.
        holder.shadowView.setVisibility(View.GONE);

        if (filter.previewRes != 0) {
            // Clearing the Glide target first keeps a pending URL load, started when this view
            // showed another filter, from later replacing the local image.
            Glide.with(holder.itemView.getContext()).clear(holder.imageView);
            holder.imageView.setImageResource(filter.previewRes);
        } else if (filter.previewUrl != null) {
            Glide.with(holder.itemView.getContext()).load(filter.previewUrl).into(holder.imageView);
            // The shadow shows only for URL-previewed filters that are neither available nor
            // already downloaded according to the cache.
            if (filter.isAvailable() || filterSource.isDownloaded(filter.id)) {
                holder.shadowView.setVisibility(View.GONE);
            } else {
                holder.shadowView.setVisibility(View.VISIBLE);
            }
        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.filter_preview_original);
        }

        if (filterSource.isDownloading(filter.id)) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }

        if (filter.titleRes != 0) {
            holder.titleView.setText(filter.titleRes);
        } else if (filter.title != null) {
            holder.titleView.setText(filter.title);
        } else {
            holder.titleView.setText(R.string.filter_original_title);
        }
        // The lambda captures the bind-time position; selection changes call notifyDataSetChanged,
        // so every row is rebound and its captured position refreshed.
        holder.itemView.setOnClickListener(v -> onFilterClick(holder, filter, position, v));
    }

    private void onFilterClick(FilterViewHolder holder, Filter filter, int position, View v) {
        // An already selected row skips the redraw, but the listener below is still called, so
        // repeat clicks reach it too.
        if (!v.isSelected()) {
            holder.itemView.setSelected(true);
            selectedFilter = filter;
            notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onFilterClicked(filter, position);
        }
    }

    @Override
    public int getItemCount() {
        // Before setFilters is called the list is null and the adapter reports no rows.
        return filters == null ? 0 : filters.size();
    }

    public interface OnFilterClickListener {
        void onFilterClicked(Filter filter, int position);
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private View shadowView;
        private TextView titleView;
        private final View progressView;

        FilterViewHolder(View view) {
            super(view);
            view.setClickable(true);
            imageView = view.findViewById(R.id.image);
            shadowView = view.findViewById(R.id.imageShadow);
            titleView = view.findViewById(R.id.title);
            progressView = view.findViewById(R.id.pb);
        }
    }
}
