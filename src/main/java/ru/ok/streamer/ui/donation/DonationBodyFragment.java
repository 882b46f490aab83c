/*
 * Shows one donation as a dialog bubble. The static factory packs the donation and an optional
 * vertical anchor into the arguments. onViewCreated reads them back to place the window and fill
 * the bubble, and onStart then sets the bubble's width from the screen size. The anchor offset is
 * computed once, from where the anchor is when newInstance runs, and does not follow the anchor
 * afterwards. With no anchor, the window keeps its default gravity and only the width changes.
 */
package ru.ok.streamer.ui.donation;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public final class DonationBodyFragment extends androidx.fragment.app.DialogFragment {
    /**
     * The anchor keys are written only for a non-null anchor. Otherwise getAnchorY and
     * getAnchorGravityY return null and applyAnchor does nothing.
     */
    public static DonationBodyFragment newInstance(Donate donation, final View anchor) {
        final Bundle args = new Bundle();
        args.putParcelable("donation", donation);

        if (anchor != null) {
            final int[] pos = new int[2];
            anchor.getLocationInWindow(pos);

            // The offset is just below the anchor plus a margin. For example, an anchor at window
            // y 200 with height 100 and a 16 px margin gives 316.
            int y = pos[1] + anchor.getHeight() + anchor.getResources().getDimensionPixelOffset(R.dimen.donation_body_dialog_anchor_top_margin);

            // TOP makes wlp.y in applyAnchor count down from the top edge of the window.
            args.putInt("anchorGravityY", Gravity.TOP);
            args.putInt("anchorY", y);
        }

        final DonationBodyFragment fragment = new DonationBodyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(androidx.fragment.app.FragmentManager fm, final Donate donation, final View anchor) {
        final DonationBodyFragment fragment = newInstance(donation, anchor);
        fragment.show(fm, "DonationBodyFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        final Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to run before the dialog's content is set. The transparent
            // background leaves only the layout's own bubble visible.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_donation_body, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Positioning the window uses getDialog(), which DialogFragment has already created by the
        // time the view exists.
        applyAnchor();
        View content = view.findViewById(R.id.bubble_container);
        TextView textVew = (TextView) content.findViewById(R.id.text);
        final Donate donation = getDonate();
        if (donation != null) {
            Resources resources = getResources();
            final TextView nameView = (TextView) content.findViewById(R.id.name);
            // Anonymous donations show a fixed string instead of the user name.
            nameView.setText(!donation.isAnonymous() ? donation.getUserName() : resources.getString(R.string.donation_anonymus));
            if (donation.textColor != null) {
                nameView.setTextColor(donation.textColor);
            }
            // Without text, the text view and its divider are hidden. The white fallback applies
            // only when there is text but no textColor.
            if (!TextUtils.isEmpty(donation.text)) {
                textVew.setText(donation.text);
                if (donation.textColor != null) {
                    textVew.setTextColor(donation.textColor);
                } else {
                    textVew.setTextColor(resources.getColor(R.color.white));
                }
            } else {
                textVew.setVisibility(View.GONE);
                content.findViewById(R.id.text_divider).setVisibility(View.GONE);
            }

            // Set customized image of donation
            ImageGlideUrlView imageView = (ImageGlideUrlView) content.findViewById(R.id.donate_image_view);
            imageView.setUrl(donation.imageUrl);

            TextView amountView = (TextView) content.findViewById(R.id.amount);
            amountView.setText(Integer.toString(donation.amount));
            if (donation.backgroundColor != null) {
                // SRC_ATOP tints only the pixels the bubble background already draws, so its shape
                // is kept.
                content.getBackground().setColorFilter(donation.backgroundColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, after the view exists, so the width is recomputed from the current
        // display size.
        sizeToScreen();
    }

    private void sizeToScreen() {
        final View view = getView();
        if (view != null) {
            Activity activity = getActivity();
            final WindowManager wm = activity != null ? activity.getWindowManager() : null;
            if (wm != null) {
                final Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // The shorter side is used, so the bubble gets the same width in either
                // orientation. For example, 1080x1920 with a 32 px margin gives 1080 - 64 = 1016
                // px.
                final int min = Math.min(size.x, size.y);

                final Resources resources = activity.getResources();
                final int leftRightMargin = resources.getDimensionPixelOffset(R.dimen.donation_body_dialog_left_right_margin);

                // The cast holds only while the inflated view's parent is a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                layoutParams.width = min - 2 * leftRightMargin;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    private void applyAnchor() {
        final Integer anchorY = getAnchorY();
        if (anchorY != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                Integer gravity = getAnchorGravityY();
                if (gravity != null) {
                    // OR keeps the gravity bits already in the window attributes and adds the
                    // vertical flag stored by newInstance.
                    wlp.gravity |= gravity;
                }
                wlp.y = anchorY;
                window.setAttributes(wlp);
            }
        }
    }

    private Integer getAnchorY() {
        final Bundle args = getArguments();
        // Returning Integer lets a missing key come back as null, distinct from a stored 0.
        return args != null && args.containsKey("anchorY") ? args.getInt("anchorY") : null;
    }

    private Integer getAnchorGravityY() {
        final Bundle args = getArguments();
        return args != null && args.containsKey("anchorGravityY") ? args.getInt("anchorGravityY") : null;
    }

    private Donate getDonate() {
        final Bundle args = getArguments();
        // Null when there are no arguments; onViewCreated then leaves the layout's default
        // contents.
        return args != null ? (Donate) args.getParcelable("donation") : null;
    }

}
