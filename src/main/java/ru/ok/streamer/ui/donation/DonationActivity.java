/*
 * Hosts two bottom sheets over a dimmed screen: a list of donates and a detail sheet for one
 * chosen donate, and swaps between them with hand-built animator transitions. A donate click in
 * DonatesFragment grows the detail sheet out of the clicked item, back or onBack shrinks it into
 * that item again, and onMakeDonation fades in a progress overlay before DonationHelper starts the
 * payment. The payment result comes back through onError, where a null exception counts as success
 * and closes the screen. Closing never calls Activity.finish directly: finish() hides the visible
 * sheet, and the sheet's hidden-state callback ends the activity. pendingTransition is shared by
 * every step; while it is set, all touch and key input is swallowed.
 */
package ru.ok.streamer.ui.donation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.model.donate.Donate;
import ok.android.payment.PaymentStarter;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.BaseLocaleActivity;
import ru.ok.streamer.utils.WeakHandler;

public final class DonationActivity extends BaseLocaleActivity implements DonatesFragment.DonatesSourceProvider,
        DonatesFragment.OnDonateClickListener, DonationFragment.DonationListener, DonationHelper.ErrorCallback,
        WeakHandler.MessageListener {

    /**
     * The only message id handled by onMessage.
     */
    private static final int MSG_DISMISS = 1;
    /**
     * Static so that postCloseMessage can reach the screen without holding it. Each onCreate
     * replaces it, so messages go to the most recently created instance.
     */
    private static WeakHandler<DonationActivity> activityRef;

    private View coordinatorView;
    private SheetController donationSheet;
    private DonatesSheetController donatesSheet;
    private View overlayView;
    private View progressBar;

    /**
     * Created lazily by provideContent and shared by the donates fragment and sendDonation;
     * released in onDestroy.
     */
    private DonationHelper paymentController;
    /**
     * Callback holder passed to DonationHelper.donate; cleared whenever the donation flow is left,
     * so that a late result finds no session.
     */
    private DonationHelper.WeakCallbacks paymentSession;
    /**
     * Non-null from the moment a transition is built until its end action runs, including the
     * delay before it starts on tablets; input dispatch checks it.
     */
    private TransitionAnimator pendingTransition;

    static {
        // Lets vector drawables be loaded from resources through AppCompat on older platform
        // versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Opens the screen for one video and its owner; the two ids are read back from the intent
     * extras in sendDonation.
     */
    public static void start(Context context, String donateeVideoId, String donateeUserId) {
        Intent intent = new Intent(context, DonationActivity.class);
        if (!(context instanceof Activity)) {
            // A context that is not an Activity has no task to start into, so a new task is
            // requested.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("doneeVideoId", donateeVideoId);
        intent.putExtra("doneeUserId", donateeUserId);
        // A custom animation with both resource ids 0 removes the window animation; the sheets
        // animate themselves instead.
        androidx.core.app.ActivityCompat.startActivity(context, intent, ActivityOptionsCompat.makeCustomAnimation(context, 0, 0).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_donation);
        coordinatorView = findViewById(R.id.coordinator);

        // The donates sheet needs the saved bundle to restore its peek height; the donation sheet
        // starts expanded, and its collapsed state counts as hidden.
        donatesSheet = new DonatesSheetController(savedInstanceState);
        donationSheet = new SheetController(R.id.donation_sheet, R.id.donation_content, BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED);

        overlayView = coordinatorView.findViewById(R.id.donation_overlay);
        progressBar = coordinatorView.findViewById(R.id.donation_progress_bar);

        // A tap that lands outside the sheets closes the screen.
        coordinatorView.findViewById(R.id.touch_outside).setOnTouchListener(this::onTouchOutside);

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them under the same tags, which later lookups rely on.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().
                    add(R.id.donates_content, DonatesFragment.newInstance(), "DonatesFragment").
                    add(R.id.donation_content, DonationFragment.newInstance(), "DonationFragment").
                    commit();
        } else {
            // Puts back the detail view that was showing; the animated show transition is not
            // replayed.
            boolean isDonationVisible = savedInstanceState.getBoolean("donationVisible");
            if (isDonationVisible) {
                // Lets the window resize for the keyboard while the donation form is visible.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                donatesSheet.contentView.setVisibility(View.INVISIBLE);
                donationSheet.contentView.setVisibility(View.VISIBLE);
                donationSheet.sheetView.setVisibility(View.VISIBLE);
            }
        }

        // Landscape sheets need a limited width, so widths are set before the first layout.
        updateSheetWidths();

        activityRef = new WeakHandler<>(this);
        PaymentStarter.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the payment page.
        if (paymentController != null) {
            // Lets the helper react to the user returning from the external payment page.
            paymentController.onPaymentPageClosed(this);
        }
    }

    public static void postCloseMessage() {
        if (activityRef != null) {
            // Hides the donation sheet through the handler; when the sheet reaches its hidden
            // state, onStateChanged ends the activity.
            activityRef.sender().send(MSG_DISMISS);
        }
    }

    @Override
    protected void onDestroy() {
        // The cancel has to come before the views are nulled below. AnimationCallbacks still runs
        // its end action on cancel, and those actions touch overlayView, progressBar and both
        // sheets. It also comes before the helper and the payment session are released, so the
        // ones that a fade's end action (sendDonation) uses are released too.
        if (pendingTransition != null) {
            pendingTransition.cancel();
            pendingTransition = null;
        }
        if (paymentController != null) {
            paymentController.release();
            paymentController = null;
        }
        clearPaymentSession();
        overlayView = null;
        progressBar = null;
        donationSheet.unbind();
        donationSheet = null;
        donatesSheet.unbind();
        donatesSheet = null;
        coordinatorView = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        setTransition(null);
        // Hides whichever sheet is shown instead of finishing now; the real finish happens in
        // SheetController.onStateChanged. If that sheet is being dragged or settling,
        // hideIfExpanded does nothing and the call is ignored.
        if (donationSheet.contentView.getVisibility() == View.VISIBLE) {
            donationSheet.hideIfExpanded();
        } else if (donatesSheet.contentView.getVisibility() == View.VISIBLE) {
            donatesSheet.hideIfExpanded();
        } else {
            super.finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true while a transition is pending consumes the event, so no tap or key can
        // start a second transition on top of it.
        return pendingTransition != null || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return pendingTransition != null || super.dispatchKeyEvent(event);
    }

    @Override
    public void onDonateClick(DonatesFragment fragment, Donate donate, String donationSource, View donateView) {
        // Opens the detail sheet for the clicked donate: the fragments get the selection before
        // the animation starts, and the form controls stay disabled until it ends.
        setTransition(null);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DonationFragment donationFragment = (DonationFragment)
                getSupportFragmentManager().findFragmentByTag("DonationFragment");
        fragment.setSelectedDonate(donate);
        donationFragment.setDonate(donate, donationSource);
        // donateView is the clicked item and serves as the origin the detail sheet grows out of.
        pendingTransition = createShowTransition(donateView);
        runTransition(
                () -> disableFragmentControls(donationFragment),
                () -> enableFragmentControls(donationFragment)
        );
    }

    private static void enableFragmentControls(DonationFragment donationFragment) {
        donationFragment.setControlsEnabled(true);
    }

    private static void disableFragmentControls(DonationFragment donationFragment) {
        donationFragment.setControlsEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // While the detail sheet is shown, back returns to the list, and only once the sheet is
        // settled; a back press during a drag is dropped.
        if (donationSheet.contentView.getVisibility() == View.VISIBLE) {
            if (donationSheet.isSettled()) {
                returnToDonates();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBack() {
        if (donationSheet.isSettled()) {
            returnToDonates();
        }
    }

    @Override
    public void onMakeDonation(DonationFragment fragment, Donate donate, String source, boolean shareToChat) {
        setTransition(null);
        // The progress overlay fades in first, and the payment call starts only once the fade has
        // ended.
        pendingTransition = createFadeTransition(true);
        runTransition(null, () -> sendDonation(donate, source, shareToChat));
    }

    private void sendDonation(Donate donate, String source, boolean shareToChat) {
        // The session is reused if one already exists, so repeated attempts share one callback
        // holder until clearPaymentSession drops it.
        if (paymentSession == null) {
            paymentSession = new DonationHelper.WeakCallbacks(this, null, null, null);
        }
        Intent intent = getIntent();
        // Uses the helper from provideContent, which creates it on first use.
        provideContent().donate(this, donate, intent.getStringExtra("doneeUserId"),
                intent.getStringExtra("doneeVideoId"), source, shareToChat, paymentSession);
    }

    @Override
    public void onError(Exception ex) {
        // Also the completion path: a null exception means success. The session is dropped first
        // so the helper holds no callbacks after a result.
        clearPaymentSession();
        // A result that arrives while another transition runs is ignored, with no overlay fade and
        // no result handling.
        if (pendingTransition != null) {
            return;
        }
        pendingTransition = createFadeTransition(false);
        // The overlay fades out before the result is handled; on success showDonationResult then
        // calls finish, which hides the detail sheet.
        runTransition(null, () -> showDonationResult(ex));
    }

    private void showDonationResult(Exception ex) {
        // Only success closes the screen; after a failure the detail sheet stays open for another
        // try.
        if (ex == null) {
            DebugLog.debug("Donation was successful");
            finish();
        } else {
            DebugLog.error("Donation failed: " + ex);
        }
    }

    @Override
    public DonationHelper provideContent() {
        if (paymentController == null) {
            paymentController = new DonationHelper(this);
        }
        return paymentController;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so sheet widths are worked out again.
        updateSheetWidths();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to choose which sheet is visible after recreation.
        outState.putBoolean("donationVisible", donationSheet.contentView.getVisibility() == View.VISIBLE);
        donatesSheet.saveState(outState);
    }

    /**
     * Portrait sheets fill the width. In landscape the width is the larger of the screen height
     * and three quarters of the screen width: on a 1920x1080 display, 0.75 * 1920 = 1440, and
     * max(1080, 1440) = 1440.
     */
    private void updateSheetWidths() {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            int screenHeight, screenWidth;
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Without a WindowManager the width stays MATCH_PARENT.
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenWidth = (int) (size.x * 0.75f);
                screenHeight = size.y;
                width = Math.max(screenHeight, screenWidth);
            }
        }
        donationSheet.sheetView.getLayoutParams().width = width;
        donatesSheet.sheetView.getLayoutParams().width = width;
    }

    private boolean onTouchOutside(View view, MotionEvent event) {
        // Acts only on ACTION_UP, and tests against the donates sheet's bounds even while the
        // detail sheet is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && !isTouchInside(event, donatesSheet.sheetView)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Shrinks the detail sheet back into the list item of the donate it was showing. The list
     * selection is cleared and the form controls are disabled first.
     */
    private void returnToDonates() {
        setTransition(null);
        clearPaymentSession();
        FragmentManager fragmentManager = getSupportFragmentManager();
        DonationFragment donationFragment = (DonationFragment) fragmentManager.findFragmentByTag("DonationFragment");
        DonatesFragment donatesFragment = (DonatesFragment) fragmentManager.findFragmentByTag("DonatesFragment");
        donatesFragment.setSelectedDonate(null);
        // The pivot is taken from the list item, so the sheet scales down toward that item.
        pendingTransition = createHideTransition(donatesFragment.findDonateView(donationFragment.getDonate()));
        boolean triggerImmediately = !UiUtils.isTablet(this);
        donationFragment.setControlsEnabled(false);
        if (triggerImmediately) {
            runTransition();
        } else {
            // On tablets the hide starts after half the default duration. pendingTransition is
            // already set, so input stays blocked during the delay as well.
            coordinatorView.postDelayed(this::runPendingTransition, TransitionAnimator.defaultDuration / 2L);
        }
    }

    private void runPendingTransition() {
        // Between the postDelayed call and this run, onDestroy may already have cancelled and
        // cleared the transition.
        if (pendingTransition != null) {
            runTransition();
        }
    }

    private void clearPaymentSession() {
        if (paymentSession != null) {
            paymentSession.clear();
            paymentSession = null;
        }
    }

    /**
     * post[0], if present, runs when the animation starts, and post[1] runs after it ends, once
     * pendingTransition has been cleared; with no arguments only the cleanup runs.
     */
    private void runTransition(Runnable... post) {
        TransitionAnimator transition = pendingTransition;
        // The local copy is what the end callback reports, even if pendingTransition has been
        // replaced since.
        transition.addEndListener(new AnimationCallbacks(post.length > 0 ? post[0] : null, () ->
                finishTransition(transition, post)));
        transition.play();
    }

    private void finishTransition(TransitionAnimator transition, Runnable[] post) {
        setTransition(transition);
        pendingTransition = null;
        if (post.length > 1) {
            post[1].run();
        }
    }

    private TransitionAnimator createShowTransition(View donateView) {
        return new TransitionAnimator() {
            @Override
            void play() {
                // Hardware layers are requested for the views that fade, which include donateView.
                enableHardwareLayers(donateView, donatesSheet.contentView, donationSheet.contentView);

                animatorSet.addListener(new AnimationCallbacks(this::showDonationSheet, () -> resetAfterShow(donateView)));

                float scaleX, scaleY, translationY, translationX;
                int donationSheetWidth = donationSheet.sheetView.getWidth();
                // A sheet not yet laid out (width or height 0) gives scale 0, so it grows from
                // nothing instead of dividing by zero.
                scaleX = donationSheetWidth > 0 ?
                        ((float) donateView.getWidth() / donationSheetWidth) : 0;
                int donationSheetHeight = donationSheet.sheetView.getHeight();
                scaleY = donationSheetHeight > 0 ?
                        ((float) donateView.getHeight() / donationSheetHeight) : 0;

                translationY = 0.0f;
                translationX = 0.0f;

                Pair<Float, Float> pivot = computePivot(donateView, donationSheet.sheetView);
                if (pivot != null) {
                    // Start offsets of the sheet, worked out from the item's center and the scaled
                    // sheet. For example, with a 1000x800 sheet, a 200x80 item and pivot (200,
                    // 540), scaleX is 0.2 and scaleY is 0.1, so translationX = 100 - 800 * 0.2 =
                    // -60 and translationY = 40 - 260 * 0.1 = 14.
                    translationY = 0.5f * donateView.getHeight() - (donationSheet.sheetView.getHeight() - pivot.second) * scaleY;
                    translationX = 0.5f * donateView.getWidth() - (donationSheet.sheetView.getWidth() - pivot.first) * scaleX;
                    donationSheet.sheetView.setPivotY(pivot.second);
                    donationSheet.sheetView.setPivotX(pivot.first);
                }

                // The item and the detail content fade in half the time, while the sheet's move
                // and scale take the full duration.
                long duration = (long) (0.5f * defaultDuration);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(donateView, View.ALPHA, 0.0f).setDuration(duration),
                        ObjectAnimator.ofFloat(donateView, View.SCALE_X, 2.0f).setDuration(duration),
                        ObjectAnimator.ofFloat(donateView, View.SCALE_Y, 2.0f).setDuration(duration),
                        ObjectAnimator.ofFloat(donatesSheet.contentView, View.ALPHA, 0.0f).setDuration(defaultDuration),
                        ObjectAnimator.ofFloat(donationSheet.contentView, View.ALPHA, 0.0f, 1.0f).setDuration(duration),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.TRANSLATION_X, translationX, 0.0f)
                                .setDuration(defaultDuration),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.TRANSLATION_Y, translationY, 0.0f)
                                .setDuration(defaultDuration),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.SCALE_X, scaleX, 1.0f)
                                .setDuration(defaultDuration),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.SCALE_Y, scaleY, 1.0f)
                                .setDuration(defaultDuration)
                );
                animatorSet.start();
            }

            private void showDonationSheet() {
                donationSheet.contentView.setVisibility(View.VISIBLE);
                donationSheet.sheetView.setVisibility(View.VISIBLE);
            }

            // Puts the hidden list back to full alpha and the item back to normal scale, so the
            // list looks right when the hide transition shows it again.
            private void resetAfterShow(View donateView) {
                donatesSheet.contentView.setVisibility(View.INVISIBLE);
                donatesSheet.contentView.setAlpha(1.0f);
                donateView.setScaleX(1.0f);
                donateView.setScaleY(1.0f);
                donateView.setAlpha(1.0f);
            }
        };
    }

    private TransitionAnimator createHideTransition(View donateView) {
        return new TransitionAnimator() {
            @Override
            void play() {
                enableHardwareLayers(donatesSheet.contentView);

                // The list content becomes visible at the start, and all views of the detail sheet
                // are hidden only after the shrink ends.
                animatorSet.addListener(new AnimationCallbacks(this::showDonatesContent, this::hideAllViews));

                Pair<Float, Float> pivot = computePivot(donateView, donationSheet.sheetView);
                if (pivot != null) {
                    donationSheet.sheetView.setPivotX(pivot.first);
                    donationSheet.sheetView.setPivotY(pivot.second);
                }
                animatorSet.setDuration(defaultDuration);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(donatesSheet.contentView, View.ALPHA, 0.0f, 1.0f),
                        ObjectAnimator.ofFloat(donateView, View.SCALE_X, 2.0f, 1.0f),
                        ObjectAnimator.ofFloat(donateView, View.SCALE_Y, 2.0f, 1.0f),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.SCALE_X, 0.0f),
                        ObjectAnimator.ofFloat(donationSheet.sheetView, View.SCALE_Y, 0.0f)
                );
                animatorSet.start();
            }

            private void showDonatesContent() {
                donatesSheet.contentView.setVisibility(View.VISIBLE);
            }

            private void hideAllViews() {
                overlayView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                donationSheet.contentView.setVisibility(View.INVISIBLE);
                donationSheet.sheetView.setVisibility(View.INVISIBLE);
            }
        };
    }

    private TransitionAnimator createFadeTransition(boolean show) {
        return new TransitionAnimator() {
            @Override
            void play() {
                enableHardwareLayers(overlayView, progressBar);

                // On show, the views become visible at the start and fade in; on hide, they fade
                // out and become invisible at the end. Each callback ignores the other case.
                animatorSet.addListener(new AnimationCallbacks(() -> showViews(show), () -> hideViews(show)));

                animatorSet.setDuration(defaultDuration);
                if (show) {
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0.0f, 1.0f),
                            ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0.0f, 1.0f)
                    );
                } else {
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0.0f),
                            ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0.0f)
                    );
                }
                animatorSet.start();
            }

            private void showViews(boolean show) {
                if (show) {
                    overlayView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            private void hideViews(boolean show) {
                if (!show) {
                    overlayView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    private void setTransition(TransitionAnimator transition) {

    }

    /**
     * Returns the center of donateView in donationSheet's own coordinates, or null when either
     * view is missing. Both scales are reset to 1 while measuring so that current transforms do
     * not shift the screen positions. For example, an item at screen (100, 900) of size 200x80
     * inside a sheet at (0, 400) gives (200, 540).
     */
    private static Pair<Float, Float> computePivot(View donateView, View donationSheet) {
        if (donateView == null || donationSheet == null) {
            return null;
        }
        // Remember current scaling and reset it.
        float prevDonatesScaleX = donateView.getScaleX();
        float prevDonatesScaleY = donateView.getScaleY();
        float prevDonationScaleX = donationSheet.getScaleX();
        float prevDonationScaleY = donationSheet.getScaleY();
        donateView.setScaleX(1.0f);
        donateView.setScaleY(1.0f);
        donationSheet.setScaleX(1.0f);
        donationSheet.setScaleY(1.0f);
        // Compute absolute donate coordinates
        int[] donateLocation = new int[2];
        donateView.getLocationOnScreen(donateLocation);
        // Compute donation coordinates without transformations.
        int[] donationLocation = new int[2];
        donationSheet.getLocationOnScreen(donationLocation);
        // Restore previous scaling.
        donationSheet.setScaleX(prevDonationScaleX);
        donationSheet.setScaleY(prevDonationScaleY);
        donateView.setScaleX(prevDonatesScaleX);
        donateView.setScaleY(prevDonatesScaleY);
        // Compute pivot position.
        float pivotX = donateLocation[0] - donationLocation[0] + donateView.getWidth() / 2.0f;
        float pivotY = donateLocation[1] - donationLocation[1] + donateView.getHeight() / 2.0f;
        return Pair.create(pivotX, pivotY);
    }

    private static boolean isTouchInside(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Strict comparisons, so a touch exactly on an edge counts as outside.
        return event.getRawX() > location[0] && event.getRawX() < (location[0] + view.getWidth()) &&
                event.getRawY() > location[1] && event.getRawY() < (location[1] + view.getHeight());
    }

    @Override
    public void onMessage(Message msg) {
        // donationSheet is null after onDestroy, so a late message does nothing.
        if (msg.what == MSG_DISMISS && donationSheet != null) {
            donationSheet.hideIfExpanded();
        }
    }

    private static abstract class TransitionAnimator {
        /**
         * Taken from a fresh ValueAnimator, so it equals the platform's default animator duration.
         */
        static final long defaultDuration = new ValueAnimator().getDuration();
        /**
         * One set per transition; play fills it and starts it, and cancel stops it.
         */
        final AnimatorSet animatorSet = new AnimatorSet();

        abstract void play();

        final void cancel() {
            animatorSet.cancel();
        }

        final void addEndListener(AnimationCallbacks listener) {
            animatorSet.addListener(listener);
        }

        /**
         * Only views that have no layer yet and that render overlapping content are switched to a
         * hardware layer. Those same views are put back to no layer when the set ends, which also
         * happens on cancel.
         */
        final void enableHardwareLayers(View... views) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }
            ArrayList<View> toReset = new ArrayList<>();
            for (View view : views) {
                if (view.getLayerType() == View.LAYER_TYPE_NONE && ViewCompat.hasOverlappingRendering(view)) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    toReset.add(view);
                }
            }
            if (!toReset.isEmpty()) {
                animatorSet.addListener(new AnimationCallbacks(null, () -> resetLayerTypes(toReset)));
            }
        }

        private static void resetLayerTypes(ArrayList<View> toReset) {
            for (View view : toReset) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Pairs a start action with an end action for a single animator. Either may be null.
     */
    private static class AnimationCallbacks extends AnimatorListenerAdapter {
        final Runnable endAction;
        final Runnable startAction;

        AnimationCallbacks(Runnable startAction, Runnable endAction) {
            this.startAction = startAction;
            this.endAction = endAction;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (startAction != null) {
                startAction.run();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The listener removes itself first, so its end action runs only once, even if the
            // animator is started again.
            animation.removeListener(this);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    /**
     * Wraps one coordinator bottom sheet, its content view and its behavior. Reaching hiddenState
     * ends the activity.
     */
    private class SheetController extends BottomSheetBehavior.BottomSheetCallback {
        final View contentView;
        final BottomSheetBehavior<View> behavior;
        final View sheetView;
        final int hiddenState;

        /**
         * initialState may be null to leave the behavior's state alone; stateHidden is the state
         * that counts as closed, which need not be STATE_HIDDEN.
         */
        SheetController(int sheetId, int contentId, Integer initialState, int stateHidden) {
            sheetView = coordinatorView.findViewById(sheetId);
            contentView = sheetView.findViewById(contentId);
            behavior = BottomSheetBehavior.from(sheetView);
            behavior.setBottomSheetCallback(this);
            hiddenState = stateHidden;
            if (initialState != null) {
                behavior.setState(initialState);
            }
        }

        void unbind() {
            behavior.setBottomSheetCallback(null);
        }

        void hideIfExpanded() {
            // Does nothing while the sheet is dragging or settling, or when it is already in its
            // hidden state.
            if (behavior.getState() != hiddenState && isSettled()) {
                behavior.setState(hiddenState);
            }
        }

        boolean isSettled() {
            return !(behavior.getState() == BottomSheetBehavior.STATE_SETTLING || behavior.getState() == BottomSheetBehavior.STATE_DRAGGING);
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == hiddenState) {
                // Calls Activity.finish directly; the activity's own finish only hides sheets and
                // would start another hide.
                DonationActivity.super.finish();
                overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            View view = contentView;
            if (!Float.isNaN(slideOffset)) {
                if (behavior.getPeekHeight() > 0) {
                    // With a peek height, any non-negative offset gives full opacity, and negative
                    // offsets fade linearly: an offset of -0.25 gives alpha 0.75. A NaN offset is
                    // treated as fully visible.
                    slideOffset = 0.0f <= slideOffset ? 1 : slideOffset + 1;
                }
            } else {
                slideOffset = 1;
            }
            view.setAlpha(slideOffset);
        }
    }

    /**
     * Measures the list content before showing it. Unless a peek height was saved, the sheet
     * starts hidden and learns its peek height from the first layout. It opens after one default
     * duration, to the target state (collapsed, or expanded once the content grows).
     */
    private final class DonatesSheetController extends SheetController implements View.OnLayoutChangeListener, ViewTreeObserver.OnPreDrawListener {
        /**
         * Non-null only while the delayed state change is pending; unbind removes it so it cannot
         * run after destroy.
         */
        Runnable applyStateRunnable;
        int targetState = BottomSheetBehavior.STATE_COLLAPSED;

        DonatesSheetController(Bundle savedInstanceState) {
            super(R.id.donates_sheet, R.id.donates_content, null, BottomSheetBehavior.STATE_HIDDEN);
            // A peek height saved by saveState skips the measuring, and the sheet keeps the state
            // the behavior restores.
            int peekHeight = savedInstanceState != null ? savedInstanceState.getInt("donatesPeekHeight") : 0;
            if (peekHeight > 0) {
                behavior.setPeekHeight(peekHeight);
            } else {
                contentView.addOnLayoutChangeListener(this);
                contentView.getViewTreeObserver().addOnPreDrawListener(this);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }

        @Override
        void unbind() {
            contentView.removeCallbacks(applyStateRunnable);
            applyStateRunnable = null;
            contentView.removeOnLayoutChangeListener(this);
            contentView.getViewTreeObserver().removeOnPreDrawListener(this);
            super.unbind();
        }

        void saveState(Bundle state) {
            state.putInt("donatesPeekHeight", behavior.getPeekHeight());
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int newHeight = bottom - top;
            // Only a real change to a non-zero height counts. The first one is passed to
            // behavior.getPeekHeight() while that value is not positive. A later one removes this listener and
            // makes expanded the target.
            if (newHeight != 0 && (oldBottom - oldTop) != newHeight) {
                if (behavior.getPeekHeight() <= 0) {
                    behavior.setPeekHeight(newHeight);
                } else {
                    contentView.removeOnLayoutChangeListener(this);
                    // With no pending runnable the expansion is applied now; otherwise
                    // applyTargetState picks up the new target when it runs.
                    targetState = BottomSheetBehavior.STATE_EXPANDED;
                    if (applyStateRunnable == null && behavior.getState() != BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        }

        @Override
        public boolean onPreDraw() {
            contentView.getViewTreeObserver().removeOnPreDrawListener(this);
            applyStateRunnable = this::applyTargetState;
            contentView.postDelayed(applyStateRunnable, TransitionAnimator.defaultDuration);
            // Returning false skips drawing this frame. The state change is delayed by one default
            // duration so that layout can settle first.
            return false;
        }

        private void applyTargetState() {
            applyStateRunnable = null;
            // The target state is applied in every state except dragging, so a sheet under the
            // user's finger is left alone.
            if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN || behavior.getState() != BottomSheetBehavior.STATE_DRAGGING) {
                behavior.setState(targetState);
            }
        }
    }
}
