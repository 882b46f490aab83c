/*
 * Loads a movie card's thumbnail into one ImageView with Glide, either from a list of sized tags
 * or from a base image URL, and sets a placeholder when there is none. With cross-fade on, each
 * request is built without animation and this object, as its listener, runs a 500 ms cross-fade
 * itself. A repeated load for the same movie id chains the previous request as a thumbnail, so the
 * old picture stays until the new one arrives. With cross-fade off, Glide's standard cross-fade is
 * used, and clear cancels the view's request.
 */
package ru.ok.streamer.ui.movies.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;

import java.util.List;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.live.R;
import ru.ok.streamer.utils.glide.RoundedCornersTransformation;

public class MovieThumbnailLoader implements RequestListener<Drawable> {
    /**
     * Shared by all loaders: a 500 ms cross-fade that also fades out the picture being replaced.
     */
    private static final com.bumptech.glide.request.transition.DrawableCrossFadeTransition crossFadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeTransition(500, true);
    private @Nullable String lastMovieId;
    private @Nullable String currentUrl;
    private @Nullable RequestBuilder<Drawable> pendingRequest;
    /**
     * Used only by clear; loads go through Glide.with on the view's context.
     */
    private final @Nullable RequestManager requestManager;
    private final boolean crossFade;
    private final @Nullable ImageView imageView;
    private final int width;
    private final boolean rounded;

    /**
     * A null imageView is tolerated only by clear; the load methods dereference it.
     */
    public MovieThumbnailLoader(boolean crossFade, @Nullable ImageView imageView, int width, boolean rounded) {
        this.crossFade = crossFade;
        this.imageView = imageView;
        this.requestManager = imageView == null ? null : com.bumptech.glide.Glide.with(imageView);
        this.width = width;
        this.rounded = rounded;
    }

    public void loadFromPhotos(List<MovieTag> tags, Video v) {
        // Video.selectTag picks the tag for this width; with no match the placeholder is set
        // directly and no request starts.
        MovieTag movieTag = Video.selectTag(tags, width);
        if (movieTag != null) {
            String url = movieTag.getUrl();
            loadUrl(url, v.id);
        } else {
            imageView.setImageResource(rounded ? R.drawable.movie_placeholder_rounded : R.drawable.movie_placeholder);
        }
    }

    public void loadImage(String image_url, String id) {
        if (image_url != null) {
            String url = VideoUtils.thumbnailUrl(image_url, width, false);
            loadUrl(url, id);
        } else {
            imageView.setImageResource(rounded ? R.drawable.movie_placeholder_rounded : R.drawable.movie_placeholder);
        }
    }

    private void loadUrl(String url, String movie_id) {
        // Must be set before buildRequest, which reads this field instead of taking the URL as an
        // argument.
        this.currentUrl = url;
        if (crossFade) {
            RequestBuilder<Drawable> old;
            // lastMovieId holds a movie id. Repeated calls for the same id pass the previous
            // pendingRequest into the new chain; any other id starts with no previous request.
            if (lastMovieId != null && lastMovieId.equals(movie_id)) {
                old = pendingRequest;
                pendingRequest = buildRequest();
            } else {
                lastMovieId = movie_id;
                pendingRequest = buildRequest();
                old = null;
            }
            if (old != null) {
                // Strips the previous request's own thumbnail and listener before reusing it, so
                // the chain stays one level deep and only the new request runs the fade.
                old.thumbnail((RequestBuilder<Drawable>) null).listener((RequestListener<Drawable>) null);
            }
            // The new request shows the previous one as its thumbnail until it completes;
            // onResourceReady then cross-fades the result in unless it came from memory.
            pendingRequest.thumbnail(old).listener(this).into(imageView);

        } else {
            Context context = imageView.getContext();
            RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(context).load(url);
            builder = builder.placeholder(rounded ? R.drawable.movie_placeholder_rounded : R.drawable.movie_placeholder);
            builder = builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            if (rounded) {
                builder = builder.transform(RoundedCornersTransformation.getInstance(context));
            }
            builder.into(imageView);
        }
    }

    private RequestBuilder<Drawable> buildRequest() {
        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(imageView.getContext()).load(currentUrl);
        builder = builder.placeholder(rounded ? R.drawable.movie_placeholder_rounded : R.drawable.movie_placeholder);
        if (rounded) {
            builder = builder.transform(RoundedCornersTransformation.getInstance(imageView.getContext()));
        }
        // dontAnimate stops Glide's own transition, since onResourceReady applies the fade.
        return builder.dontAnimate();
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
        // Returning false lets Glide handle the failure as it normally would.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
            com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        // target is cast unchecked, so a target of another type throws ClassCastException.
        // A picture from memory (the card bound again) is set as it is: a cross-fade would wrap the shown one again.
        return dataSource != com.bumptech.glide.load.DataSource.MEMORY_CACHE && crossFadeFactory.transition(resource, (com.bumptech.glide.request.transition.Transition.ViewAdapter) target);
    }

    public void clear() {
        if (imageView != null && requestManager != null) {
            imageView.setImageDrawable(null);
            requestManager.clear(imageView);
        }
    }
}
