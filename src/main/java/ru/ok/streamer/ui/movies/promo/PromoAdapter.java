/*
 * Puts at most one promo header in front of another RecyclerView adapter, picking it from a list
 * of time-windowed promos and drawing it as a banner or a live-stream card. setPromos replaces the
 * list and refreshes. getHeaderCount, getHeaderViewType and bindHeaderViewHolder each run
 * getActivePromo again against the device clock, so the header can appear or vanish on the next
 * refresh as windows open and close. Each holder keeps the promo it last bound, which the attach
 * hook uses to reload thumbnails that the detach hook cleared.
 */
package ru.ok.streamer.ui.movies.promo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import app.core.common.media.image.ImageLoader;
import app.core.common.media.image.ImageRequestManager;
import app.session.time.TrueTimeStore;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.HeaderRecyclerAdapter;
import ru.ok.streamer.ui.movies.promo.params.MoviesPromoFilter;
import ru.ok.streamer.ui.widget.timer.CustomTimerView;

public class PromoAdapter extends HeaderRecyclerAdapter {

    public interface PromoListener {
        void onPromoTap(MoviesPromoFilter promo);
        void onPromoCreate(MoviesPromoFilter promo);
    }

    private final ImageRequestManager imageLoader;
    /**
     * Handed to each header holder when it is created and captured by its click handlers, so a
     * later setListener call does not reach holders that already exist.
     */
    private PromoListener listener;


    /**
     * setPromos copies into this list instead of keeping the caller's list, so later edits to that
     * list are not seen here.
     */
    private List<MoviesPromoFilter> promos = new ArrayList<>();


    public void setListener(PromoListener listener) {
        this.listener = listener;
    }

    public PromoAdapter(RecyclerView.Adapter wrappedAdapter, Context context) {
        super(wrappedAdapter);
        this.imageLoader = ImageLoader.with(context);
    }

    public void setPromos(List<MoviesPromoFilter> promos){
        this.promos.clear();
        this.promos.addAll(promos);
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {

        // Unknown view types fall back to a banner layout and holder. This includes the plain
        // promo header type returned when the active promo's type is neither 0 nor 1.
        if (viewType == R.id.view_type_promo_banner_header){
            final View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_promo_banner_header, parent, false);
            return new BannerHolder(v, listener);
        }
        if (viewType == R.id.view_type_promo_live_header){
            final View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_promo_live_header, parent, false);
            return new LiveHolder(v, listener);
        }
        final View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_promo_banner_header, parent, false);
        return new BannerHolder(v, listener);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Empties header thumbnails and cancels their pending image loads when they scroll off;
        // every other holder is handed to the base class.
        if (holder instanceof BannerHolder){
            final ImageView thumbnail = ((BannerHolder) holder).thumbnail;
            thumbnail.setImageDrawable(null);
            imageLoader.clear(thumbnail);
        } else if (holder instanceof LiveHolder){
            final ImageView thumbnail = ((LiveHolder) holder).thumbnail;
            thumbnail.setImageDrawable(null);
            imageLoader.clear(thumbnail);
        } else {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Header thumbnails emptied on detach are loaded again for the promo the holder shows.
        if (holder instanceof BannerHolder){
            final BannerHolder banner = (BannerHolder) holder;
            if (banner.promo != null) banner.bind(banner.promo);
        } else if (holder instanceof LiveHolder){
            final LiveHolder live = (LiveHolder) holder;
            if (live.promo != null) live.bind(live.promo);
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    protected int getHeaderViewType() {
        final MoviesPromoFilter promo = getActivePromo();
        if (promo != null) {
            // type 0 is a banner, type 1 a live stream
            if (promo.type == 0) {
                return R.id.view_type_promo_banner_header;
            }
            if (promo.type == 1) {
                return R.id.view_type_promo_live_header;
            }
        }
        return R.id.view_type_promo_header;
    }

    @Override
    protected int getHeaderCount() {
        // The header exists only while a promo is running, so the item count shifts by one
        // whenever getActivePromo changes its answer.
        return getActivePromo() != null ? 1 : 0;
    }

    public MoviesPromoFilter getActivePromo() {
        // Uses the device clock here, while LiveHolder judges activity by server time from
        // TrueTimeStore, so the two can disagree near a window edge.
        final long currentTime = System.currentTimeMillis();
        MoviesPromoFilter promo = null;
        // among the running promos, pick the one that ends first
        for (MoviesPromoFilter p:promos){
            // Both bounds are strict, so a promo whose start or end equals now is not running.
            // Example: at now 1000, A ending at 1500 and B ending at 1200 give B; on an equal end
            // the earlier-listed promo stays.
            if (p.getStartTime() < currentTime && p.getEndTime() > currentTime){
                if (promo == null || (p.getEndTime() - currentTime) < (promo.getEndTime() - currentTime)) {
                    promo = p;
                }
            }
        }
        return promo;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, final int viewType) {
        final MoviesPromoFilter promo = getActivePromo();
        // The plain promo header type matches neither branch below, so that holder keeps its views
        // as inflated.
        if (promo == null) return;
        if (viewType == R.id.view_type_promo_banner_header) {
            ((BannerHolder) holder).bind(promo);
        } else if (viewType == R.id.view_type_promo_live_header){
            ((LiveHolder)holder).bind(promo);
        }
    }

    /**
     * Banner header: a tap anywhere on the card reports onPromoTap with the last bound promo,
     * which is null if the holder was never bound.
     */
    private static class BannerHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final Button button;
        private MoviesPromoFilter promo;

        BannerHolder(View itemView, PromoListener listener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.text);
            button = (Button) itemView.findViewById(R.id.button);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPromoTap(promo);
                    ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.promo_info, VideoSource.top);
                }
            });
        }

        /**
         * The button is shown only when the promo has button text.
         */
        void bind(MoviesPromoFilter promo){
            this.promo = promo;
            title.setText(promo.title.getValue());
            ImageLoader.with(thumbnail.getContext())
                    .load(promo.imageUrl.getValue())
                    .into(thumbnail);
            final String buttonText = promo.buttonText.getValue();
            if (!TextUtils.isEmpty(buttonText)){
                button.setVisibility(View.VISIBLE);
                button.setText(buttonText);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Live-stream header with two states chosen by server time. The active state shows the title,
     * the info area and an optional button; the inactive state shows a countdown and the inactive
     * text.
     */
    private static class LiveHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final Button button;
        final CustomTimerView timer;
        final View info;

        private MoviesPromoFilter promo;

        LiveHolder(View itemView, PromoListener listener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            timer = (CustomTimerView) itemView.findViewById(R.id.timer);
            title = (TextView) itemView.findViewById(R.id.text);
            button = (Button) itemView.findViewById(R.id.button);
            info = itemView.findViewById(R.id.info);

            // The info area always reports onPromoTap, in either state.
            info.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPromoTap(promo);
                    ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.promo_timer, VideoSource.top);
                }
            });

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // Activity is checked again at tap time instead of being trusted from bind, so
                    // a card bound before its window opened creates a stream once the window is
                    // open.
                    final long currentServerTime = TrueTimeStore.getInstance().getServerTime();
                    if (isActive(promo, currentServerTime)) {
                        listener.onPromoCreate(promo);
                        ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.promo_create, VideoSource.top);
                    } else {
                        listener.onPromoTap(promo);
                        ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.promo_timer, VideoSource.top);
                    }
                }
            });
        }

        /**
         * Switches the card to the active look. bind also passes it to the timer as its completion
         * action, so the card changes when the countdown ends; the thumbnail is not reloaded here.
         */
        private void showPromoContent(){
            title.setText(promo.title.getValue());
            timer.setVisibility(View.INVISIBLE);
            info.setVisibility(View.VISIBLE);
            final String buttonText = promo.buttonText.getValue();
            if (!TextUtils.isEmpty(buttonText)){
                button.setVisibility(View.VISIBLE);
                button.setText(buttonText);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        /**
         * Image choice: imageUrl when active. When inactive, fallbackImage if present, else
         * imageUrl; with neither, the thumbnail is left as it was.
         */
        void bind(MoviesPromoFilter promo){
            this.promo = promo;
            final long currentServerTime = TrueTimeStore.getInstance().getServerTime();

            if (isActive(promo, currentServerTime)) {
                if (promo.imageUrl != null){
                    ImageLoader.with(thumbnail.getContext())
                            .load(promo.imageUrl.getValue())
                            .into(thumbnail);
                }
                showPromoContent();
            } else {
                if (promo.fallbackImage != null){
                    ImageLoader.with(thumbnail.getContext())
                            .load(promo.fallbackImage.getValue())
                            .into(thumbnail);
                } else if (promo.imageUrl != null){
                    ImageLoader.with(thumbnail.getContext())
                            .load(promo.imageUrl.getValue())
                            .into(thumbnail);
                }
                // Any countdown left from an earlier bind of this recycled holder is cancelled
                // before a new one starts.
                timer.cancelCountdown();
                // The countdown runs to startTime, not to the show time that isActive uses; for
                // example, a startTime 90000 ahead of server time gives 90000.
                timer.showTimer(promo.startTime - currentServerTime, true, this::showPromoContent);
                timer.setVisibility(View.VISIBLE);
                info.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                title.setText(promo.inactiveText.getValue());
            }
        }

        /**
         * The window runs from showTime to endTime with both ends exclusive, unlike the
         * startTime-based choice of which promo to show.
         */
        private boolean isActive(MoviesPromoFilter promo, long currentServerTime){
            return currentServerTime < promo.getEndTime() && currentServerTime > promo.getShowTime();
        }
    }
}
