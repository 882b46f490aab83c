/*
 * Binds one stream to a horizontal card: a title, a live badge or a duration, a view count, and a
 * thumbnail chosen to fit the card height. nameView, liveView and rootView are always used by
 * bind; the other views are touched only when the layout contains them. The static helpers format
 * durations and view counts and pick a thumbnail URL, and they work without a holder.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ok.android.utils.NumberFormatter;
import ok.android.utils.PluralUtils;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideRoundedView;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class MovieHorizontalViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;

    /**
     * The pixel height the thumbnail should fill. It comes from the layout params when positive
     * and from the movie_thumbnail_height dimension otherwise, and it stays 0 when the layout has
     * no thumbnail view.
     */
    private int thumbnailHeight;
    public final TextView timeView;
    public final TextView countView;

    private final ImageGlideRoundedView thumbnailView;

    public final View menuView;

    public final View liveView;

    public final TextView paymentView;
    public final View rootView;
    private final float ratioSquare = 1.25f;
    private final float ratioWide = 1.7777777777f;

    public String source;

    public MovieHorizontalViewHolder(View itemView, String source) {
        super(itemView);
        this.rootView = itemView;
        this.source = source;
        nameView = itemView.findViewById(R.id.movie_ln_item_horizontal__name);
        thumbnailView = itemView.findViewById(R.id.movie_ln_item_horizontal__thumbnail);
        if (thumbnailView != null) {
            ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not pixel sizes, so any value up to 0
            // falls back to the dimension.
            thumbnailHeight = params.height <= 0 ? itemView.getContext().getResources().getDimensionPixelSize(R.dimen.movie_thumbnail_height) : params.height;
        }
        timeView = itemView.findViewById(R.id.movie_ln_item_horizontal__time);
        countView = itemView.findViewById(R.id.movie_ln_item_horizontal__count);
        menuView = itemView.findViewById(R.id.movie_ln_item_horizontal__menu);
        liveView = itemView.findViewById(R.id.movie_ln_item_horizontal__live);
        paymentView = itemView.findViewById(R.id.movie_ln_item_horizontal__payment);
    }

    /**
     * Splits millis into hours, remaining minutes and remaining seconds, dropping leftover
     * milliseconds. 3,725,400 ms is 1 h, 2 min and 5 s, giving 01:02:05; 65,000 ms gives 01:05
     * because hours is 0. Hours do not wrap, so 100 hours prints as 100:00:00.
     */
    public static String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    // Walks the list and keeps the last thumbnail before the first one smaller than the requested size
    public static Uri pickThumbnailUri(List<MovieTag> thumbnails, int thumbnailHeight) {
        // Yields the smallest thumbnail still at least the target height only when the list runs
        // from tallest to shortest. With heights 720, 480 and 240 and a target of 300, 480 is kept
        // and the loop stops at 240. With a target of 0 the last entry is kept. An empty list
        // gives Uri.EMPTY.
        if (thumbnails.isEmpty()) {
            return Uri.EMPTY;
        }
        Iterator<MovieTag> thumbnailIterator = thumbnails.iterator();
        // The first thumbnail is kept even when it is already shorter than the target.
        MovieTag lastThumbnail = thumbnailIterator.next();
        while (thumbnailIterator.hasNext()) {
            MovieTag thumbnail = thumbnailIterator.next();
            if (thumbnail.getHeight() < thumbnailHeight) {
                break;
            }
            lastThumbnail = thumbnail;
        }
        return Uri.parse(lastThumbnail.getUrl());
    }

    public static String formatViewCount(Context context, int count) {
        // pluralOrZero picks among the zero, one, few and many strings by count, and the chosen
        // string takes the number formatted by NumberFormatter.
        return context.getString(PluralUtils.pluralOrZero(count, R.string.views_zero, R.string.views_one, R.string.views_few, R.string.views_many), NumberFormatter.format(count));
    }

    public static void loadThumbnail(List<MovieTag> previews, int thumbnailHeight, ImageGlideUrlView target) {
        Uri uri = MovieHorizontalViewHolder.pickThumbnailUri(previews, thumbnailHeight);
        // The Uri is turned back into its string form because the view takes a URL string.
        target.setUrl(String.valueOf(uri));
    }

    public void bind(Stream movie, String source) {
        this.source = source;
        rootView.setVisibility(View.VISIBLE);
        // The single content type is wrapped in a one-element set, so the live checks below are
        // membership tests for "live_hls".
        Collection<String> types = Collections.singleton(movie.contentType);
        Context context = this.itemView.getContext();
        nameView.setText(movie.title);
        if (types != null && types.contains("live_hls")) {
            liveView.setVisibility(View.VISIBLE);
        } else {
            liveView.setVisibility(View.GONE);
        }
        // timeView may be absent from the layout; when present, it shows the duration for non-live
        // streams and is hidden for live ones.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            if (types != null && types.contains("live_hls")) {
                timeView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(formatDuration(movie.duration));
            }
        }

        if (paymentView != null) {
            // The payment label is hidden on every bind.
            paymentView.setVisibility(View.GONE);
        }
        if (countView != null) {
            String viewCount = formatViewCount(context, movie.totalViews);
            countView.setText(viewCount);
        }
        if (thumbnailView != null) {
            // Clearing the image first stops a recycled card from showing the previous stream's
            // thumbnail while the new one loads.
            thumbnailView.setImageResource(0);
            loadThumbnail(movie.thumbnails, thumbnailHeight, thumbnailView);
        }
    }
}
