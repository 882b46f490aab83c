/*
 * Wraps another RecyclerView adapter and puts at most one promo header in front of its items. The
 * header shows the promo that getCurrentPromo picks from the list given to setItems. That promo's
 * type picks a banner layout (0) or a live layout (1), for both holder creation and binding. A
 * live header counts down to the promo start, then switches itself to the active look through the
 * timer callback. Clicks go to one PromoClickListener, which should be set before holders are
 * created because each holder keeps the listener it was built with.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.movies.HeaderAdapterWrapper;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.widget.timer.CustomTimerView;
import ru.ok.video.source.VideoSource;
import ok.android.truetime.TrueTimeManager;

public class PromoHeaderAdapter extends HeaderAdapterWrapper {
  private PromoClickListener listener;
  private List<Promo> promos = new ArrayList<>();
  final Context context;
  private final RequestManager glide;

  public PromoHeaderAdapter(RecyclerView.Adapter adapter, Context context) {
    super(adapter);
    this.context = context;
    this.glide = Glide.with(context);
  }

  @Override
  protected int getHeaderCount() {
    // Zero or one: the header is present only while getCurrentPromo finds a promo whose window
    // contains the current time.
    return getCurrentPromo() != null ? 1 : 0;
  }

  @Override
  protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
      // The default branch also builds a banner holder, so any other header type, such as the
      // fallback view_type_promo_header, still gets a holder; bindHeaderViewHolder leaves that one
      // unfilled.
      switch (viewType) {
          case R.id.view_type_promo_banner_header:{
              View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_banner_header, parent, false);
              return new BannerViewHolder(view,  listener);
          }
          case R.id.view_type_promo_live_header:{
              View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_live_header, parent, false);
              return new LiveViewHolder(view,  listener);
          }
          default:{
              View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_banner_header, parent, false);
              return new BannerViewHolder(view,  listener);
          }
      }
    
  }

  @Override
  protected int getHeaderViewType() {
    Promo promo = getCurrentPromo();
    if (promo != null) {
        int type = promo.type;
        if (type == 0) {
            return R.id.view_type_promo_banner_header;
        } else if (type == 1) {
            return R.id.view_type_promo_live_header;
        }
        
    }
    return R.id.view_type_promo_header;
  }

  public void setListener(PromoClickListener listener) {
    this.listener = listener;
  }

  @Override
  protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int type) {

    Promo promo = getCurrentPromo();
    if (promo != null) {
        switch (type) {
            case R.id.view_type_promo_banner_header:
                ((BannerViewHolder) holder).bind(promo);
                break;
            case R.id.view_type_promo_live_header:
                ((LiveViewHolder) holder).bind(promo);
                break;
        }
    }
  }

  /**
   * Among promos whose countdown has started and whose end is still ahead, picks the one ending
   * soonest. With now 100, A (countdown 50, end 300) and B (countdown 80, end 200) both qualify; B
   * has 100 left against A's 200, so B wins. Equal remaining times keep the earlier list entry,
   * and a promo whose bound equals now is skipped. This uses System.currentTimeMillis, while the
   * live holder uses TrueTimeManager.
   */
  public Promo getCurrentPromo() {
    long now = System.currentTimeMillis();
    Promo result = null;
    for (Promo promo : promos) {
      if (promo.getCountdownStart() < now && promo.getEndTime() > now) {
        if (result == null) {
          result = promo;
        } else {
          long newDiff = promo.getEndTime() - now;
          long oldDiff = result.getEndTime() - now;
          if (newDiff < oldDiff) {
            result = promo;
          }
        }
      }
    }
    return result;
  }

  public void setItems(List<Promo> promos) {
    // The promos are copied into the adapter's own list, so later changes to the caller's list are
    // not seen until setItems runs again.
    this.promos.clear();
    this.promos.addAll(promos);
    notifyDataSetChanged();
  }


  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    // Header holders drop their image and cancel any pending Glide load, so a recycled view
    // neither shows nor receives an old promo picture; other holders go to the superclass.
    if (holder instanceof BannerViewHolder) {
      ImageView thumbnail = ((BannerViewHolder) holder).thumbnail;
      thumbnail.setImageDrawable(null);
      glide.clear(thumbnail);
    } else if (holder instanceof LiveViewHolder) {
      ImageView thumbnail = ((LiveViewHolder) holder).thumbnail;
      thumbnail.setImageDrawable(null);
      glide.clear(thumbnail);
    } else {
      super.onViewRecycled(holder);
    }
  }

  private static class BannerViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumbnail;
    final TextView title;
    final Button button;
    private Promo promo;

    BannerViewHolder(final View view, final PromoClickListener listener) {
      super(view);
      thumbnail = view.findViewById(R.id.thumbnail);
      title = view.findViewById(R.id.text);
      button = view.findViewById(R.id.button);
      view.setOnClickListener((v) -> onBannerClick(listener, v));
    }

    private void onBannerClick(PromoClickListener listener, View v) {
      if(listener != null) {
        listener.onPromoInfo(promo);
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.promo_info, VideoSource.top);
      }
    }

    void bind(Promo promo) {
      this.promo = promo;
      // bind expects text, image and buttonText to be set. An empty localized button text hides
      // the button rather than showing a blank one.
      title.setText(promo.text.localize());
      Glide.with(thumbnail.getContext())
              .load(promo.image.localize())
              .into(thumbnail);
      String buttonText = promo.buttonText.localize();
      if (!TextUtils.isEmpty(buttonText)) {
        button.setVisibility(View.VISIBLE);
        button.setText(buttonText);
      } else {
        button.setVisibility(View.GONE);
      }
    }
  }

  private static class LiveViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumbnail;
    final CustomTimerView timer;
    final TextView title;
    final Button button;
    final View info;
    private Promo promo;

    LiveViewHolder(final View view, final PromoClickListener listener) {
      super(view);
      thumbnail = view.findViewById(R.id.thumbnail);
      timer = view.findViewById(R.id.timer);
      title = view.findViewById(R.id.text);
      button = view.findViewById(R.id.button);
      info = view.findViewById(R.id.info);
      // There are two click targets: the info view always opens promo info, while a tap elsewhere
      // on the item depends on whether the promo is live at that moment.
      info.setOnClickListener((v) -> onInfoClick(listener, v));
      view.setOnClickListener((v) -> onItemClick(listener, v));
    }

    private void onInfoClick(PromoClickListener listener, View v) {
      if(listener != null) {
        listener.onPromoInfo(promo);
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.promo_timer, VideoSource.top);
      }
    }

    private void onItemClick(PromoClickListener listener, View v) {
      if(listener != null) {
        // Liveness is checked against TrueTimeManager time at the tap, not at bind time, so right
        // after a countdown ends a tap already leads to onPromoClick.
        long currentTime = TrueTimeManager.getInstance().getTrueTime();
        if (isLive(promo, currentTime)) {
          listener.onPromoClick(promo);
          ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.promo_create, VideoSource.top);
        } else {
          listener.onPromoInfo(promo);
          ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.promo_timer, VideoSource.top);
        }
      }
    }

    void bind(Promo promo) {
      this.promo = promo;
      // A live header appears from the promo's countdown start, but isLive turns true only after
      // its start time, so between the two the holder shows the countdown.
      long currentTime = TrueTimeManager.getInstance().getTrueTime();

        if (isLive(promo, currentTime)) {
            if (promo.image != null) {
                Glide.with(thumbnail.getContext())
                        .load(promo.image.localize())
                        .into(thumbnail);
            }
            bindActive();
        } else {
            // The countdown state prefers countdownImage and falls back to image; with neither
            // set, no image load is started.
            if (promo.countdownImage != null) {
                Glide.with(thumbnail.getContext())
                        .load(promo.countdownImage.localize())
                        .into(thumbnail);
            } else if (promo.image != null) {
                Glide.with(thumbnail.getContext())
                        .load(promo.image.localize())
                        .into(thumbnail);
            }
            // Cancelling first stops any countdown left from an earlier bind of this recycled
            // holder. The new one runs for startTime minus now (start 60000 and now 45000 give
            // 15000 ms) and then calls bindActive.
            timer.cancelCountdown();
            timer.startTimer(promo.startTime - currentTime, true, this::bindActive);
            timer.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            title.setText(promo.countdownText.localize());
        }
    }

    /**
     * Switches to the live look: promo text, info visible, and the timer INVISIBLE so it keeps its
     * space. The button is shown only when its localized text is not empty.
     */
    private void bindActive() {
      title.setText(promo.text.localize());
      timer.setVisibility(View.INVISIBLE);
      info.setVisibility(View.VISIBLE);
      String buttonText = promo.buttonText.localize();
      if (!TextUtils.isEmpty(buttonText)) {
        button.setVisibility(View.VISIBLE);
        button.setText(buttonText);
      } else {
        button.setVisibility(View.GONE);
      }
    }

    private boolean isLive(Promo promo, long currentTime) {
      // Both bounds are strict, so at exactly the start or end time the promo counts as not live.
      return currentTime < promo.getEndTime() && currentTime > promo.getStartTime();
    }
  }

  /**
   * onPromoClick is called only from a tap on a live header; every other click calls onPromoInfo.
   */
  public interface PromoClickListener {
    void onPromoInfo(Promo promo);

    void onPromoClick(Promo promo);
  }
}
