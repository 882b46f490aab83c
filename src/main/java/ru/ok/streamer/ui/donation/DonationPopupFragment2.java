/*
 * Hosts a donation flow in one fragment: a gift list (DonationPopupFragment) and a bottom-sheet
 * form (DonationFragment) are added as child fragments, and this class animates between them.
 * Picking a gift calls onDonate, which grows the sheet out of the tapped button. The form's
 * onMakeDonation fades in an overlay and then sends the payment through DonationHelper, whose
 * error callback onError fades the overlay out again. Each transition sets the shared animator
 * field, and startAnimator clears it when the animation ends; while it is set, back presses and
 * payment results are ignored. Closing shrinks the sheet back into the gift's button, and the
 * CloseListener is told at once.
 */
package ru.ok.streamer.ui.donation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.model.donate.Donate;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;

public final class DonationPopupFragment2 extends androidx.fragment.app.Fragment
		implements DonationPopupFragment.ButtonViewProvider, DonationPopupFragment.DonationActionListener,
		DonationFragment.DonationListener, DonationHelper.ErrorCallback {

	/**
	 * Read back from the arguments in onViewCreated and passed to DonationHelper.donate with each
	 * payment.
	 */
	private String title, description;
	/**
	 * Created lazily by getDonationSender and then reused; onResume only reaches it once it
	 * exists.
	 */
	private DonationHelper donationSender;
	private DonationPopupFragment.ButtonViewProvider buttonViewProvider;
	private CloseListener closeListener;

	private View overlay, progressBar, coordinator, donatesContent;
	private View donatesSheet;
	/**
	 * The transition in progress, or null when idle. It is set just before startAnimator and
	 * cleared by onAnimationFinished, so it also serves as the busy flag checked by
	 * handleBackPressed, onError and runDelayedAction.
	 */
	private SheetAnimator animator;
	/**
	 * The callback of the payment in flight; clearDonationCall clears and drops it, so the next
	 * sendDonation builds a fresh one.
	 */
	private DonationHelper.WeakCallbacks senderCallback;
	private BottomSheetCallback sheet;
	private DonationPopupFragment donationPopup;
	private DonationFragment donationForm;

	public static DonationPopupFragment2 newInstance(String title, String description, CloseListener closeListener) {
		DonationPopupFragment2 fragment = new DonationPopupFragment2();
		// Title and description also go in the arguments bundle, so a recreated fragment keeps them;
		// the listener is held in a field only.
		fragment.setParams(title, description, closeListener);
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("description", description);
		fragment.setArguments(args);
		return fragment;
	}

	private void setParams(String title, String description, CloseListener closeListener) {
		this.title = title;
		this.description = description;
		this.closeListener = closeListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_popup_promo, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		title = getArguments().getString("title");
		description = getArguments().getString("description");
		// A fragment the system recreated has lost its host's listener; closing then removes it as the host does.
		if (closeListener == null) closeListener = () -> getParentFragmentManager().beginTransaction().remove(this).commit();

		coordinator = view.findViewById(R.id.coordinator);

		// Wraps the form's bottom sheet; STATE_EXPANDED is applied as its starting state and
		// STATE_COLLAPSED is the state it re-settles to.
		sheet = new BottomSheetCallback(
				coordinator.findViewById(R.id.donation_sheet),
				coordinator.findViewById(R.id.donation_content),
				BottomSheetBehavior.STATE_EXPANDED,
				BottomSheetBehavior.STATE_COLLAPSED);
		donatesContent = view.findViewById(R.id.donates_content);
		donatesSheet = view.findViewById(R.id.donates_sheet);
		overlay = coordinator.findViewById(R.id.donation_overlay);
		progressBar = coordinator.findViewById(R.id.donation_progress_bar);

		// A touch that ends outside the gift list sheet acts like the back button.
		coordinator.findViewById(R.id.touch_outside).setOnTouchListener(this::onTouchOutside);

		donationPopup = DonationPopupFragment.newInstance(getDonationSender());
		donationForm = DonationFragment.newInstance(this);

		OneLog.logAppEvent("donates.promo.overlay.opened");

		getChildFragmentManager().beginTransaction()
				.replace(R.id.donates_content, donationPopup, "DonatesPopupFragment")
				.replace(R.id.donation_content, donationForm, "DonationFragment")
				.commit();
	}

	/**
	 * Called when a gift is picked. ADJUST_RESIZE makes the window shrink for the soft keyboard so
	 * the form stays above it. The form gets the gift before it is shown, and the sheet then grows
	 * out of the tapped view. Controls are disabled when the animation starts and re-enabled after
	 * it ends.
	 */
	@Override
	public void onDonate(Donate donate, String giftImage, View view) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		}
		donationForm.setDonate(donate, giftImage);

		animator = createShowAnimator(view);
		startAnimator(this::hideOverlay, this::showOverlay);
	}

	/**
	 * Only re-enables the form's controls at the end of the show animation; overlay visibility is
	 * handled by createOverlayAnimator.
	 */
	private void showOverlay() {
		donationForm.setControlsEnabled(true);
	}

	/**
	 * Disables the form's controls while the sheet is still growing.
	 */
	private void hideOverlay() {
		donationForm.setControlsEnabled(false);
	}

	@Override
	public void onClose(View view) {
		handleBackPressed();
	}

	// returns donation sender, creates it on demand
	@Nullable DonationHelper getDonationSender() {
		// Returns null while there is no context and no sender yet; once made, the same sender is
		// returned even without a context.
		Context context = getContext();
		if (donationSender == null && context != null) {
			donationSender = new DonationHelper(context);
		}
		return donationSender;
	}

	@Override
	public void onBack() {
		handleBackPressed();
	}

	/**
	 * The form's send request: the overlay and progress bar fade in first, and the payment call is
	 * made only when that fade has ended.
	 */
	@Override
	public void onMakeDonation(DonationFragment view, Donate donate, String beamMessage, boolean anonymous) {
		animator = createOverlayAnimator(true);
		startAnimator(null, () -> sendDonation(donate, beamMessage, anonymous));
	}

	private void sendDonation(Donate donate, String beamMessage, boolean anonymous) {
		// One callback is reused until clearDonationCall drops it; this fragment is its error
		// receiver, so results come back to onError.
		if (senderCallback == null) {
			senderCallback = new DonationHelper.WeakCallbacks(this, null, null, null);
		}
		DonationHelper sender = getDonationSender();
		androidx.fragment.app.FragmentActivity activity = getActivity();
		// Nothing is sent while the fragment has no context or no activity.
		if (sender != null && activity != null) {
			sender.donate(activity, donate, title, description, beamMessage, anonymous, senderCallback);
		}
	}

	/**
	 * Receives the payment result from DonationHelper; a null exception counts as success (see
	 * onDonationResult). The callback is dropped first. If a transition is still running, the
	 * result is not acted on and the overlay is left as it is; otherwise the overlay fades out and
	 * the result is handled after the fade.
	 */
	@Override
	public void onError(Exception e) {
		clearDonationCall();
		if (animator != null) return;

		animator = createOverlayAnimator(false);
		startAnimator(null, () -> onDonationResult(e));
	}

	/**
	 * Runs after the overlay has faded out. Success closes the sheet and tells the host through
	 * finishDonation; failure is only logged and leaves the form open.
	 */
	private void onDonationResult(Exception e) {
		if (e == null) {
			DebugLog.debug("Donation was successful");
			finishDonation();
		} else {
			DebugLog.error("Donation failed: " + e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the payment page.
		if (donationSender != null) donationSender.onPaymentPageClosed(getContext());
	}

	public void setButtonViewProvider(DonationPopupFragment.ButtonViewProvider buttonViewProvider) {
		this.buttonViewProvider = buttonViewProvider;
	}

	/**
	 * Always returns true, so the host treats back as consumed. During a transition it does
	 * nothing; otherwise an open, settled sheet is closed; only with no such sheet is the close
	 * listener called.
	 */
	public boolean handleBackPressed() {
		if (animator != null) {
			return true;
		} else if (hideSheetIfVisible()) {
			return true;
		} else if (closeListener != null) {
			closeListener.onClose();
		}
		return true;
	}

	/**
	 * Starts the sheet's close animation if it can and notifies the listener straight away,
	 * without waiting for that animation to end.
	 */
	private void finishDonation() {
		hideSheetIfVisible();
		if (closeListener != null) closeListener.onClose();
	}

	/**
	 * The sheet counts as visible only when its content is shown and it is neither dragging nor
	 * settling. This reports true even when animateClose returns early because the form has no
	 * gift.
	 */
	private boolean hideSheetIfVisible() {
		if (sheet.donationContent.getVisibility() == View.VISIBLE && sheet.isStable()) {
			animateClose();
			return true;
		} else {
			return false;
		}
	}

	@Nullable
	@Override
	public View getButtonView() {
		return buttonViewProvider == null ? null : buttonViewProvider.getButtonView();
	}

	/**
	 * Runs actions[0] when the animation starts and actions[1] after it ends, once animator is
	 * back to null. Both are optional, so startAnimator() with no arguments just plays it. The
	 * animator field must already be set.
	 */
	public void startAnimator(Runnable... actions) {
		animator.addEndListener(new AnimatorEndListener(actions.length > 0 ? actions[0] : null, () -> onAnimationFinished(actions)));
		animator.start();
	}

	private void onAnimationFinished(Runnable[] actions) {
		animator = null;
		if (actions.length > 1) actions[1].run();
	}

	/**
	 * Acts only on ACTION_UP; returning false for other events leaves the touch unconsumed.
	 */
	private boolean onTouchOutside(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && !isTouchInside(event, donatesSheet)) {
			handleBackPressed();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shrinks the sheet back into the gift's button in the list. The payment callback is dropped
	 * and the controls are disabled first, so nothing is sent while closing. If
	 * UiUtils.hideKeyboard returns true, the animation starts half a DURATION later (150 ms with
	 * the 300 ms default) instead of at once.
	 */
	private void animateClose() {
		// Without a chosen gift there is no button to shrink into, so nothing happens.
		if (donationForm.getDonate() == null) return;

		clearDonationCall();
		animator = createHideAnimator(donationPopup.findViewForGift(donationForm.getDonate()));

		androidx.fragment.app.FragmentActivity activity = getActivity();
		boolean runAction = activity == null || !UiUtils.hideKeyboard(activity);

		donationForm.setControlsEnabled(false);
		if (runAction) {
			startAnimator();
		} else {
			coordinator.postDelayed(this::runDelayedAction, SheetAnimator.DURATION / 2);
		}
	}

	/**
	 * Starts the delayed close only if animator is still set when the posted call runs.
	 */
	private void runDelayedAction() {
		if (animator != null) startAnimator();
	}

	private void clearDonationCall() {
		if (senderCallback != null) {
			senderCallback.clear();
			senderCallback = null;
		}
	}

	/**
	 * Grows the sheet out of the tapped button. The sheet starts scaled to the button's size (sx =
	 * button width / sheet width) and moves into place over DURATION. Meanwhile the button fades
	 * out and doubles in size over half of DURATION. The sheet views become visible at the start,
	 * and the button's scale and alpha are restored at the end so it looks normal in the list
	 * again.
	 */
	private SheetAnimator createShowAnimator(View view) {
		return new SheetAnimator() {
			@Override
			void start() {
				enableHardwareLayer(view, donatesContent, sheet.donationContent);
				animatorSet.addListener(new AnimatorEndListener(this::showViews, () -> resetView(view)));
				Pair<Float, Float> center = getCenterOnScreen(view);
				float sx = 0, sy = 0;
				// A sheet not yet laid out has size 0; the scale then stays 0 instead of dividing
				// by zero.
				if (sheet.donationSheet.getWidth() > 0) {
					sx = (float) view.getWidth() / sheet.donationSheet.getWidth();
				}
				if (sheet.donationSheet.getHeight() > 0) {
					sy = (float) view.getHeight() / sheet.donationSheet.getHeight();
				}

				float dx = 0, dy = 0;
				if (center != null) {
					// Offset that starts the scaled sheet over the button. Example: a button 100
					// wide centred at x 300 and a sheet 1000 wide give sx 0.1 and dx = 50 - (1000
					// - 300) * 0.1 = -20. The pivot takes the button centre's screen coordinates.
					dy = view.getHeight() * 0.5f - (sheet.donationSheet.getHeight() - center.second) * sy;
					dx = view.getWidth() * 0.5f - (sheet.donationSheet.getWidth() - center.first) * sx;
					sheet.donationSheet.setPivotY(center.second);
					sheet.donationSheet.setPivotX(center.first);
				}

				// Button effects run for half of DURATION; the sheet's move and scale run for all
				// of it.
				long duration = (long) (DURATION * 0.5f);

				animatorSet.playTogether(
						ObjectAnimator.ofFloat(view, View.ALPHA, 0).setDuration(duration),
						ObjectAnimator.ofFloat(view, View.SCALE_X, 2).setDuration(duration),
						ObjectAnimator.ofFloat(view, View.SCALE_Y, 2).setDuration(duration),
						ObjectAnimator.ofFloat(sheet.donationContent, View.ALPHA, 0, 1).setDuration(duration),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.TRANSLATION_X, dx, 0).setDuration(DURATION),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.TRANSLATION_Y, dy, 0).setDuration(DURATION),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.SCALE_X, sx, 1).setDuration(DURATION),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.SCALE_Y, sy, 1).setDuration(DURATION)
				);
				animatorSet.start();
			}

			private void showViews() {
				sheet.donationContent.setVisibility(View.VISIBLE);
				sheet.donationSheet.setVisibility(View.VISIBLE);
			}

			private static void resetView(View view) {
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
			}
		};
	}

	/**
	 * Reverse of the show animation: the sheet scales to 0 about the button's centre while the
	 * button shrinks from 2 back to 1. The list content is made visible at the start; the overlay,
	 * progress bar and sheet are made invisible at the end. The zero scale left on the sheet is
	 * replaced later, because the show animator gives explicit start values.
	 */
	private SheetAnimator createHideAnimator(View view) {
		return new SheetAnimator() {
			@Override
			void start() {
				enableHardwareLayer(donatesContent);
				animatorSet.addListener(new AnimatorEndListener(this::showDonatesContent, this::hideViews));
				Pair<Float, Float> center = getCenterOnScreen(view);

				// With no button view, the pivot keeps its previous value.
				if (center != null) {
					sheet.donationSheet.setPivotX(center.first);
					sheet.donationSheet.setPivotY(center.second);
				}

				animatorSet.setDuration(DURATION);
				animatorSet.playTogether(
						ObjectAnimator.ofFloat(view, View.SCALE_X, 2, 1),
						ObjectAnimator.ofFloat(view, View.SCALE_Y, 2, 1),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.SCALE_X, 0),
						ObjectAnimator.ofFloat(sheet.donationSheet, View.SCALE_Y, 0)
				);
				animatorSet.start();
			}

			private void showDonatesContent() {
				donatesContent.setVisibility(View.VISIBLE);
			}

			private void hideViews() {
				overlay.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				sheet.donationContent.setVisibility(View.INVISIBLE);
				sheet.donationSheet.setVisibility(View.INVISIBLE);
			}
		};
	}

	@Nullable
	private static Pair<Float, Float> getCenterOnScreen(View view) {
		// Null when there is no view; callers then leave the pivot and offsets unchanged.
		if (view == null) return null;

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Example: a 100 x 40 view at screen position (20, 200) gives (70, 220).
		return Pair.create(view.getWidth() / 2f + location[0], view.getHeight() / 2f + location[1]);
	}

	/**
	 * Bounds are strict, so a touch exactly on an edge counts as outside. Example: for a view at x
	 * 0 with width 100, raw x 0 and raw x 100 are both outside.
	 */
	private static boolean isTouchInside(MotionEvent event, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return event.getRawX() > location[0] && event.getRawX() < location[0] + view.getWidth()
				&& event.getRawY() > location[1] && event.getRawY() < location[1] + view.getHeight();
	}

	/**
	 * Fades the overlay and progress bar in (on) or out. They are made visible when a fade-in
	 * starts and invisible only when a fade-out ends, so each fade is seen in full.
	 */
	private SheetAnimator createOverlayAnimator(boolean on) {
		return new SheetAnimator() {
			@Override
			void start() {
				enableHardwareLayer(overlay, progressBar);
				animatorSet.addListener(new AnimatorEndListener(() -> showOverlayViews(on), () -> hideOverlayViews(on)));
				animatorSet.setDuration(DURATION);
				if (on) {
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0, 1),
							ObjectAnimator.ofFloat(overlay, View.ALPHA, 0, 1)
					);
				} else {
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0),
							ObjectAnimator.ofFloat(overlay, View.ALPHA, 0)
					);
				}
				animatorSet.start();
			}

			private void showOverlayViews(boolean on) {
				if (on) {
					overlay.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			private void hideOverlayViews(boolean on) {
				if (!on) {
					overlay.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	/**
	 * Ties the form sheet's BottomSheetBehavior to this fragment. It registers itself as the
	 * behavior's callback, fades the form content as the sheet slides, and reports whether the
	 * sheet is stable.
	 */
	private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
		final View donationSheet, donationContent;
		final BottomSheetBehavior<View> behavior;
		final int settledState;

		/**
		 * peekHeight, when non-null, is passed to setState as the sheet's starting state.
		 */
		BottomSheetCallback(View donationSheet, View donationContent, Integer peekHeight, int settledState) {
			this.donationSheet = donationSheet;
			this.donationContent = donationContent;
			behavior = BottomSheetBehavior.from(donationSheet);
			behavior.setBottomSheetCallback(this);
			this.settledState = settledState;
			if (peekHeight != null) {
				behavior.setState(peekHeight);
			}
		}

		/**
		 * Moves to settledState only when the sheet is not already there and is not dragging or
		 * settling, so it never interrupts a gesture.
		 */
		void settleIfNeeded() {
			if (behavior.getState() != settledState && isStable()) {
				behavior.setState(settledState);
			}
		}

		boolean isStable() {
			return behavior.getState() != BottomSheetBehavior.STATE_DRAGGING && behavior.getState() !=
					BottomSheetBehavior.STATE_SETTLING;
		}

		@Override
		public void onStateChanged(@NonNull View bottomSheet, int newState) {
			if (newState == settledState) {
				settleIfNeeded();
			}
		}

		@Override
		public void onSlide(@NonNull View bottomSheet, float slideOffset) {
			float alpha;
			// With a slide offset of -0.3 the alpha is 0.7 when the getPeekHeight() branch applies. NaN falls
			// back to fully opaque.
			if (Float.isNaN(slideOffset)) {
				alpha = 1f;
			} else if (behavior.getPeekHeight() > 0) {
				alpha = 0f <= slideOffset ? 1f : slideOffset + 1f;
			} else {
				alpha = slideOffset;
			}

			donationContent.setAlpha(alpha);
		}
	}

	/**
	 * Told when the whole popup should go away; set by newInstance or, after recreation, replaced
	 * by removing this fragment.
	 */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * Runs one action when an animation starts and one when it ends.
	 */
	private static class AnimatorEndListener extends AnimatorListenerAdapter {
		@Nullable
		final Runnable startAction, endAction;

		AnimatorEndListener(@Nullable Runnable startAction, @Nullable Runnable endAction) {
			this.startAction = startAction;
			this.endAction = endAction;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			if (startAction != null) startAction.run();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The listener removes itself before running endAction, so the action fires at most
			// once per registration even if the set is started again.
			animation.removeListener(this);
			if (endAction != null) endAction.run();
		}
	}

	private abstract static class SheetAnimator {
		final AnimatorSet animatorSet = new AnimatorSet();
		/**
		 * The platform's default ValueAnimator duration (300 ms), used for all transitions here.
		 */
		static final long DURATION = new ValueAnimator().getDuration();

		final void addEndListener(AnimatorEndListener listener) {
			animatorSet.addListener(listener);
		}

		/**
		 * Puts views that have no layer and overlapping rendering on a hardware layer for the
		 * animation, and restores exactly those to LAYER_TYPE_NONE when the set ends. Views that
		 * already had a layer are left alone, and nothing happens before KitKat.
		 */
		final void enableHardwareLayer(View... views) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				ArrayList<View> viewsToRestore = new ArrayList<>();
				for (View view : views) {
					if (view.getLayerType() == View.LAYER_TYPE_NONE && ViewCompat.hasOverlappingRendering(view)) {
						view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						viewsToRestore.add(view);
					}
				}
				if (!viewsToRestore.isEmpty()) {
					animatorSet.addListener(new AnimatorEndListener(null, () -> restoreLayerTypes(viewsToRestore)));
				}
			}
		}

		private static void restoreLayerTypes(ArrayList<View> viewsToRestore) {
			for (View view : viewsToRestore) {
				view.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}

		/**
		 * Subclasses add listeners and animations to animatorSet and then start it; startAnimator
		 * registers its end listener before calling this.
		 */
		abstract void start();
	}

}
