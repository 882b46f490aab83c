/*
 * Card for one video that inflates its layout into itself and binds a Video's title, viewer count,
 * likes and live state to the child views. Thumbnails load through a MovieThumbnailLoader tied to
 * the thumbnail view. Click listeners and the aspect ratio are forwarded to the thumbnail and
 * likes views.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ru.ok.android.util2.NumberFormatter;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.movies.adapters.MovieThumbnailLoader;

public class MovieCardView extends FrameLayout {
    private final NumberFormatter countFormatter = new NumberFormatter();
    final ImageShadedView thumbnailView;
    final TextView nameView;
    final TextView countView;
    final TextView likesView;
    final View liveView;
    public final MovieThumbnailLoader cardAdapter;

    public MovieCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.movies_card_view, this, true);
        nameView = findViewById(R.id.name);
        thumbnailView = findViewById(R.id.thumbnail);
        countView = findViewById(R.id.count);
        likesView = findViewById(R.id.likes);
        liveView = findViewById(R.id.live);
        cardAdapter = new MovieThumbnailLoader(false, thumbnailView, UiUtils.from(context), false);
    }

    public void setAspectRatio(float aspectRatio) {
        thumbnailView.setAspectRatio(aspectRatio);
    }

    public void setOnMovieClickListener(OnClickListener listener) {
        thumbnailView.setOnClickListener(listener);
    }

    public void setOnLikeClickListener(OnClickListener listener) {
        likesView.setOnClickListener(listener);
    }

    public void setLikesCount(int likeCount) {
        // The null check lets a layout without a likes view still bind.
        if (likesView != null) {
            likesView.setText(countFormatter.format(likeCount));
        }
    }

    public void bind(Video movie) {
        if (nameView != null) {
            nameView.setText(movie.getTitle());
        }
        if (countView != null) {
            // Live videos show their peak viewer count and others their total views, so liveStats
            // must be present whenever isLive is true.
            int viewerCount = movie.isLive() ? movie.liveStats.viewersPeak : movie.totalViews;
            countView.setText(countFormatter.format(viewerCount));
        }
        // Videos without like info show 0.
        int likesCount = movie.likeInfo != null ? movie.likeInfo.count : 0;
        setLikesCount(likesCount);
        // The badge and icon follow status ONLINE, which is checked separately from the isLive
        // test used for the count above.
        if (movie.status == MovieStatus.ONLINE) {
            liveView.setVisibility(VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_people_g);
            countView.setCompoundDrawablesWithIntrinsicBounds(drawable,  null, null, null);
        } else {
            liveView.setVisibility(GONE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_fill_eye);
            countView.setCompoundDrawablesWithIntrinsicBounds(drawable,  null, null, null);
        }
        // Picking a thumbnail from these tags is left to cardAdapter, which also receives the
        // whole video.
        List<MovieTag> tags = movie.thumbnails;
        cardAdapter.loadFromPhotos(tags, movie);
    }
}
