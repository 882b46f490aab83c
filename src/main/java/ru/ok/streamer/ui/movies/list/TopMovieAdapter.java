/*
 * Movie list adapter that mixes big and small cards. The first bigCards positions are big, and
 * online videos can also be forced to big. Both settings come from PMS. The view type then decides
 * the card width, the layout and whether a date is shown.
 */
package ru.ok.streamer.ui.movies.list;

import android.content.Context;

import ru.ok.api.video.model.Video;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

public final class TopMovieAdapter extends MovieListAdapter {


    private final int bigCards;
    private final boolean onlineBig;

    public TopMovieAdapter(Context context) {
        super(true, context);
        PMS pms = PMS.from(context);
        // Defaults to 3 big leading cards and to online videos always being big, unless PMS
        // overrides them.
        bigCards = pms.getIntValue("top.big.cards", 3);
        onlineBig = pms.getBooleanValue("top.online.big", true);
    }

    @Override
    protected int getCardWidth(int viewType) {
        return viewType == R.id.view_type_movie_big
                ? super.getCardWidth(viewType) :
                context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    public int getItemViewType(int position) {
        // Example with bigCards=3 and onlineBig=true: an offline video at position 1 is big, an
        // online video at position 5 is big, and an offline one at position 5 is small.
        if (onlineBig) {
            Video v = getItem(position);
            return v.isOnline()
                    ? R.id.view_type_movie_big
                    : (position < bigCards ? R.id.view_type_movie_big : R.id.view_type_movie);
        } else {
            return position < bigCards
                    ? R.id.view_type_movie_big
                    : R.id.view_type_movie;
        }
    }

    @Override
    protected boolean shouldShowDate(int viewType) {
        // Only small cards show the date.
        return viewType != R.id.view_type_movie_big;
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return viewType == R.id.view_type_movie_big ? R.layout.movie_big_item : 
                R.layout.movie_small_item;
    }
}
