/*
 * Shows a popup that loads donation gifts through a loader and hands them to a DonationHelper to
 * get prices. It then puts three of the priced gifts, in shuffled order, into a left, middle and
 * right slot. Slot taps and taps outside go to the parent fragment when it implements
 * DonationActionListener. A promo button forwards its clicks to a button supplied by the parent
 * through ButtonViewProvider. While that button is visible, draw listeners move the promo button
 * and two pulsing ellipses onto it on every frame. The source must be set before loading finishes,
 * or prices are never requested.
 */
package ru.ok.streamer.ui.donation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.Collections;
import java.util.List;

import ok.android.api.loader.BaseLoader;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.model.donate.Donate;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public final class DonationPopupFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Donate>>, DonationHelper.PricesCallback {
    /**
     * Assigned only through newInstance or setDonationSource and never written to the arguments
     * bundle, so a fragment built by the no-argument constructor keeps null here and
     * onLoadFinished skips pricing.
     */
    private DonationHelper donationSource;
    /**
     * Created by the first DonationSlot.render call and then shared by all three slots.
     */
    private ImageGlideUrlView.GlideRequestListener glideRequestListener;
    /**
     * Built in onCreate with this fragment as the prices callback, passed to fillPrices, and
     * cleared in onDestroy.
     */
    private DonationHelper.WeakCallbacks sourceListener;

    private View progressBar;
    private DonationSlot leftSlot;
    private DonationSlot middleSlot;
    private DonationSlot rightSlot;
    private View textView;

    private View promoButton;
    private View mediumEllipse;
    private View bigEllipse;
    /**
     * Kept so onDestroyView can cancel the endlessly repeating pulse.
     */
    private android.animation.AnimatorSet pulseAnimator;
    /**
     * These are final fields so that onDestroyView removes the very same listener objects that
     * were added; a fresh method reference would be a different object and would not match.
     */
    private final ViewTreeObserver.OnDrawListener promoDrawListener = this::positionPromoButton;
    private final ViewTreeObserver.OnDrawListener mediumDrawListener = this::positionMediumEllipse;
    private final ViewTreeObserver.OnDrawListener bigDrawListener = this::positionBigEllipse;

    /**
     * onDonate receives the slot's gift, its price text and the slot's image view.
     */
    public interface DonationActionListener {
        void onDonate(Donate donate, String str, View view);

        void onClose(View view);
    }

    public interface ButtonViewProvider {
        View getButtonView();
    }

    /**
     * The arguments bundle stays empty; the source lives only in the field.
     */
    public static DonationPopupFragment newInstance(@NonNull DonationHelper source) {
        DonationPopupFragment fragment = new DonationPopupFragment();
        fragment.setDonationSource(source);

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private DonationActionListener getDonationListener() {
        // Only the parent fragment is checked; the result is null when there is no parent or it
        // does not implement the interface.
        Fragment activity = getParentFragment();
        return activity instanceof DonationActionListener ?
                (DonationActionListener) activity : null;
    }

    @Nullable
    private ButtonViewProvider getButtonProvider() {
        Fragment activity = getParentFragment();
        return activity instanceof ButtonViewProvider ?
                (ButtonViewProvider) activity : null;
    }


    /**
     * Asks the provider again on each call, so the result follows whatever button the parent
     * currently returns.
     */
    @Nullable
    private View getButtonView() {
        ButtonViewProvider provider = getButtonProvider();
        return provider == null ? null : provider.getButtonView();
    }

    public void setDonationSource(@NonNull DonationHelper donationSource) {
        this.donationSource = donationSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceListener = new DonationHelper.WeakCallbacks(null, this, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donates_popup_fragment, container, false);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bias is updated in place here, because this callback runs only when the view is kept
        // across the configuration change.
        updateTextLayout(newConfig.orientation);
    }

    /**
     * Needs textView, so it only works after onViewCreated. Landscape gives a bias of 0.2;
     * portrait or undefined gives 0.414.
     */
    private void updateTextLayout(int orientation) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.verticalBias = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.2f : 0.414f;
        textView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_bar);
        // Stays visible until onPrices hides it. If the loader returns an empty list, it never
        // gets hidden.
        progressBar.setVisibility(View.VISIBLE);
        // With loader id 0, initLoader reuses an existing loader and delivers its cached result
        // instead of loading again.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        textView = view.findViewById(R.id.text);
        updateTextLayout(getResources().getConfiguration().orientation);

        // All three slots start hidden and only appear once onPrices gets at least three priced
        // gifts.
        leftSlot = new DonationSlot(
                view.findViewById(R.id.gift_left),
                view.findViewById(R.id.image_left),
                view.findViewById(R.id.price_left),
                view.findViewById(R.id.button_left));
        leftSlot.setSlotVisibility(View.GONE);

        middleSlot = new DonationSlot(
                view.findViewById(R.id.gift_middle),
                view.findViewById(R.id.image_middle),
                view.findViewById(R.id.price_middle),
                view.findViewById(R.id.button_middle));
        middleSlot.setSlotVisibility(View.GONE);

        rightSlot = new DonationSlot(
                view.findViewById(R.id.gift_right),
                view.findViewById(R.id.image_right),
                view.findViewById(R.id.price_right),
                view.findViewById(R.id.button_right));
        rightSlot.setSlotVisibility(View.GONE);

        // The listener is looked up once. If the parent does not implement it, no slot or outside
        // click is wired at all.
        final DonationActionListener listener = getDonationListener();
        if (listener != null) {
            leftSlot.container.setOnClickListener(v -> {
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.donate_1_clicked, VideoSource.donation_promo_overlay);
                // The gift, price and image are read at click time, so each click reflects the
                // latest bind.
                listener.onDonate(leftSlot.gift, leftSlot.price, leftSlot.image);
            });
            middleSlot.container.setOnClickListener(v -> {
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.donate_2_clicked, VideoSource.donation_promo_overlay);
                listener.onDonate(middleSlot.gift, middleSlot.price, middleSlot.image);
            });
            rightSlot.container.setOnClickListener(v -> {
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.donate_3_clicked, VideoSource.donation_promo_overlay);
                listener.onDonate(rightSlot.gift, rightSlot.price, rightSlot.image);
            });

            view.findViewById(R.id.touch_outside).setOnClickListener(listener::onClose);
        }

        promoButton = view.findViewById(R.id.promo_donation_button);
        promoButton.setOnClickListener(this::onPromoClicked);
        mediumEllipse = view.findViewById(R.id.ellipse_medium);
        bigEllipse = view.findViewById(R.id.ellipse_big);
        // With no host button, or one that is GONE, the promo overlay is hidden. Otherwise it
        // starts tracking the button. The pulse starts in both cases.
        if (getButtonView() == null || getButtonView().getVisibility() == View.GONE) {
            promoButton.setVisibility(View.GONE);
            mediumEllipse.setVisibility(View.GONE);
            bigEllipse.setVisibility(View.GONE);
        } else {
            addDrawListeners();
        }
        startPulseAnimation();
    }

    /**
     * Logs the click, then fires the host button's own click handler through callOnClick.
     */
    private void onPromoClicked(View view) {
        if (getButtonView() != null) {
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.donates_full_open, VideoSource.donation_promo_overlay);
            getButtonView().callOnClick();
        }
    }

    /**
     * The big ellipse scales between 0.9 and 1.1 and the medium one between 0.95 and 1.05. With
     * REVERSE repeat each 700 ms leg grows or shrinks, so one full pulse takes 1400 ms and repeats
     * until cancelled.
     */
    private void startPulseAnimation() {
        ObjectAnimator bigAnim = ObjectAnimator.ofPropertyValuesHolder(
                bigEllipse,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.1f));
        bigAnim.setRepeatCount(ObjectAnimator.INFINITE);
        bigAnim.setRepeatMode(ObjectAnimator.REVERSE);

        ObjectAnimator mediumAnim = ObjectAnimator.ofPropertyValuesHolder(
                mediumEllipse,
                PropertyValuesHolder.ofFloat("scaleX", 0.95f, 1.05f),
                PropertyValuesHolder.ofFloat("scaleY", 0.95f, 1.05f));
        mediumAnim.setRepeatCount(ObjectAnimator.INFINITE);
        mediumAnim.setRepeatMode(ObjectAnimator.REVERSE);

        android.animation.AnimatorSet animatorSet = new android.animation.AnimatorSet();
        animatorSet.playTogether(mediumAnim, bigAnim);
        // The duration set on the AnimatorSet overrides the duration of both child animators.
        animatorSet.setDuration(700);
        animatorSet.start();
        pulseAnimator = animatorSet;
    }

    @Override
    public void onDestroyView() {
        // Without cancelling, the infinite animator would keep running on the detached views.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // This mirrors addDrawListeners: the promo and big listeners were added on bigEllipse's
        // observer and the medium listener on mediumEllipse's.
        if (bigEllipse != null && mediumEllipse != null) {
            bigEllipse.getViewTreeObserver().removeOnDrawListener(promoDrawListener);
            mediumEllipse.getViewTreeObserver().removeOnDrawListener(mediumDrawListener);
            bigEllipse.getViewTreeObserver().removeOnDrawListener(bigDrawListener);
        }
        super.onDestroyView();
    }

    // Keeps the promo button and both ellipses aligned with the host's button on every draw.
    private void addDrawListeners() {
        bigEllipse.getViewTreeObserver().addOnDrawListener(promoDrawListener);
        mediumEllipse.getViewTreeObserver().addOnDrawListener(mediumDrawListener);
        bigEllipse.getViewTreeObserver().addOnDrawListener(bigDrawListener);
    }

    /**
     * Runs on every draw pass and lines the promo button's top-left corner up with the host
     * button's top-left corner.
     */
    private void positionPromoButton() {
        View view = getButtonView();
        if (view == null) {
            return;
        }
        int[] buttonWindowXY = new int[2];
        int[] parentWindowXY = new int[2];
        view.getLocationInWindow(buttonWindowXY);
        if (getView() != null) {
            getView().getLocationInWindow(parentWindowXY);
        }
        // Subtracting the parent's window position from the button's window position gives a
        // position relative to the parent. When getView() gives null the offset stays 0,0 and the raw
        // window position is used.
        promoButton.setX(buttonWindowXY[0] - parentWindowXY[0]);
        promoButton.setY(buttonWindowXY[1] - parentWindowXY[1]);
    }

    private void positionMediumEllipse() {
        View view = getButtonView();
        if (view == null) {
            return;
        }
        int[] buttonWindowXY = new int[2];
        int[] parentWindowXY = new int[2];
        view.getLocationInWindow(buttonWindowXY);
        if (getView() != null) {
            getView().getLocationInWindow(parentWindowXY);
        }
        // Centers the ellipse on the host button using integer division. Example: a button at
        // window x 500 with width 100, an ellipse width 160 and a parent at x 0 give 500 - 80 + 50
        // = 470, so the ellipse spans 470 to 630 around the button's center at 550.
        mediumEllipse.setX(buttonWindowXY[0] - mediumEllipse.getWidth() / 2 + view.getWidth() / 2 - parentWindowXY[0]);
        mediumEllipse.setY(buttonWindowXY[1] - mediumEllipse.getHeight() / 2 + view.getHeight() / 2 - parentWindowXY[1]);
    }

    private void positionBigEllipse() {
        View view = getButtonView();
        if (view == null) {
            return;
        }
        int[] buttonWindowXY = new int[2];
        int[] parentWindowXY = new int[2];
        view.getLocationInWindow(buttonWindowXY);
        if (getView() != null) {
            getView().getLocationInWindow(parentWindowXY);
        }
        // Same centering as the medium ellipse, using the big ellipse's own size.
        bigEllipse.setX(buttonWindowXY[0] - bigEllipse.getWidth() / 2 + view.getWidth() / 2 - parentWindowXY[0]);
        bigEllipse.setY(buttonWindowXY[1] - bigEllipse.getHeight() / 2 + view.getHeight() / 2 - parentWindowXY[1]);
    }

    @Override
    public Loader<List<Donate>> onCreateLoader(int id, Bundle args) {
        // Only id 0 is ever requested, so the id and args are not checked.
        return new DonationsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Donate>> loader, List<Donate> data) {
        // An empty list leaves the slots hidden. Otherwise the prices come back through
        // sourceListener into onPrices.
        if (donationSource != null && !data.isEmpty()) {
            donationSource.fillPrices(data, sourceListener);
        }
    }

    @Override
    public void onPrices(List<Pair<Donate, String>> donations) {
        // The shuffle reorders the given list in place, so each load shows a random three. With
        // fewer than three entries the progress bar is hidden but no slot is shown.
        Collections.shuffle(donations);
        progressBar.setVisibility(View.INVISIBLE);

        if (donations.size() >= 3) {
            leftSlot.bind(donations.get(0));
            leftSlot.setSlotVisibility(View.VISIBLE);
            middleSlot.bind(donations.get(1));
            middleSlot.setSlotVisibility(View.VISIBLE);
            rightSlot.bind(donations.get(2));
            rightSlot.setSlotVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Donate>> loader) {
    }

    @Override
    public void onDestroy() {
        // sourceListener is null after this and must not be used once onDestroy() has run.
        sourceListener.clear();
        sourceListener = null;
        super.onDestroy();
    }

    /**
     * Finds the slot image for a gift by equals. A gift that is in no slot falls back to the
     * middle image. Slots that are not yet bound hold null, which equals never matches.
     */
    @Nullable
    View findViewForGift(@NonNull Donate gift) {
        if (gift.equals(leftSlot.gift)) {
            return leftSlot.image;
        } else if (gift.equals(middleSlot.gift)) {
            return middleSlot.image;
        } else if (gift.equals(rightSlot.gift)) {
            return rightSlot.image;
        } else {
            return middleSlot.image;
        }
    }

    /**
     * Static so that the background load holds no reference to the fragment. loadInBackground
     * simply returns DonationHelper.loadPrices.
     */
    private static final class DonationsLoader extends BaseLoader<List<Donate>> {

        DonationsLoader(Context context) {
            super(context);
        }

        @Override
        public List<Donate> loadInBackground() {
            return loadDonations();
        }

        @NonNull
        public List<Donate> loadDonations() {
            return DonationHelper.loadPrices();
        }
    }

    /**
     * A non-static inner class so that the slots can share the fragment's glideRequestListener.
     */
    private final class DonationSlot {
        /**
         * gift and price stay null until bind.
         */
        Donate gift;
        String price;

        final ImageGlideUrlView image;
        final TextView priceView;
        final AppCompatTextView button;
        final View container;

        DonationSlot(View container, ImageGlideUrlView image, TextView priceView, AppCompatTextView button) {
            this.image = image;
            this.priceView = priceView;
            this.button = button;
            this.container = container;
        }

        public void bind(Pair<Donate, String> pair) {
            gift = pair.first;
            price = pair.second;
            render();
        }

        /**
         * Only the image, price and button are toggled; the container keeps its visibility and its
         * click listener.
         */
        public void setSlotVisibility(int visibility) {
            image.setVisibility(visibility);
            priceView.setVisibility(visibility);
            button.setVisibility(visibility);
        }

        public void render() {
            if (glideRequestListener == null) {
                glideRequestListener = new ImageGlideUrlView.GlideRequestListener() {
                    DrawableTransitionOptions transition;

                    @Override
                    public void onRequestCreated(ImageGlideUrlView view, RequestBuilder<Drawable> request) {
                        // The view drops this listener inside its first request callback, so the
                        // transition only applies to that request. render attaches the listener
                        // again before each setUrl.
                        view.setGlideRequestListener(null);
                        if (transition == null) {
                            // A new ValueAnimator has the platform default duration of 300 ms, so
                            // the cross-fade lasts 150 ms. The transition is built once and
                            // reused.
                            int duration = (int) new ValueAnimator().getDuration() / 2;
                            transition = DrawableTransitionOptions.withCrossFade(
                                    new DrawableCrossFadeFactory.Builder(duration)
                                            .setCrossFadeEnabled(true)
                                            .build());
                        }
                        request.transition(transition);
                    }
                };
            }
            image.setGlideRequestListener(glideRequestListener);
            // gift.imageUrl is used as the image URL, and gift.amount becomes the button label.
            image.setUrl(gift.imageUrl);
            priceView.setText(price);
            button.setText(Integer.toString(gift.amount));

            // A null textColor falls back to white, so a rebind never keeps the previous gift's
            // color.
            if (gift.textColor != null) {
                button.setTextColor(gift.textColor);
            } else {
                button.setTextColor(Color.WHITE);
            }
            if (gift.backgroundColor != null) {
                // SRC_ATOP tints the button background with the gift color. The else branch clears
                // the filter so a rebind does not keep an earlier gift's tint.
                button.getBackground().setColorFilter(gift.backgroundColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                Drawable background = button.getBackground();
                background.clearColorFilter();
            }
        }
    }
}
