/*
 * Builds the create-stream screen for a promo campaign on behalf of a user. The factory stores a
 * User and a Promo in the arguments. initViews shows the promo's tag, finish text and logo and
 * disables the location, privacy, comments and donation checkboxes. getStreamName prefixes the
 * title with the tag, and applyHint keeps the promo hint. applyLayout switches the button row and
 * margins between portrait and landscape.
 */
package ru.ok.streamer.ui.camera;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ru.ok.places.place.Place;
import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.camera.privacy.ConfigurePrivateStreamActivity;
import ru.ok.streamer.ui.movies.promo.PromoStreams;
import ru.ok.streamer.ui.movies.promo.model.Promo;

public class UserPromoFragment extends CreateStreamFragment {

    /**
     * Either argument may be null: every use of the promo below checks it first, and loadAvatar
     * checks the user.
     */
    public static Fragment newInstance(User user, Promo promo) {
        final Fragment fragment = new UserPromoFragment();
        final Bundle b = new Bundle();
        b.putParcelable("extra_user", user);
        b.putParcelable("extra_promo", promo);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Set in initViews and read in applyLayout, which casts its params to
     * LinearLayout.LayoutParams, so applyLayout relies on initViews having set it.
     */
    private View streamNameContainer;

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        final TextView tag = root.findViewById(R.id.tag);
        streamNameContainer = root.findViewById(R.id.stream_name_container);

        Promo promo = getPromo();
        if (promo != null) {
            tag.setText(promo.tag);
            // Tags that have a promo stream get the promo title hint; applyHint below keeps
            // place-based hints from replacing it.
            if (PromoStreams.hasStream(promo.tag)) {
                streamNameEdit.setHint(R.string.promo_title_hint);
            }
            TextView promoTextView = root.findViewById(R.id.promo_text);
            // Set only when present; otherwise the text from the layout stays.
            if (promo.liveFinishMessageText != null) {
                promoTextView.setText(promo.liveFinishMessageText.localize());
            }
            // TextUtils.isEmpty rejects both null and empty URLs, so Glide is only asked to load a
            // real address.
            if (!TextUtils.isEmpty(promo.logoUrl)) {
                Glide.with(root.getContext()).load(promo.logoUrl).into((ImageView) root.findViewById(R.id.promo_logo));
            }
        }


        // Options are fixed for promo streams: these checkboxes keep their current state and
        // cannot be toggled.
        locationCheck.setEnabled(false);
        privacyCheck.setEnabled(false);
        commentsCheck.setEnabled(false);
        donatesCheck.setEnabled(false);

    }

    @Override
    protected String getStreamName() {
        // Example: tag "summer" with base name "Walk" gives "summer Walk"; with no promo the base
        // name is returned unchanged.
        final Promo promo = getPromo();
        if (promo == null) return super.getStreamName();
        return promo.tag + " " + super.getStreamName();
    }

    private User getUser() {
        return getArguments().getParcelable("extra_user");
    }

    private Promo getPromo() {
        return getArguments().getParcelable("extra_promo");
    }

    @Override
    protected void loadAvatar() {
        final User user = getUser();
        if (user != null) {
            avatarView.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        }
    }

    @Override
    protected void openPrivacySettings() {
        super.openPrivacySettings();
        // Passes true as the second argument, where the group fragment passes false.
        ConfigurePrivateStreamActivity.start(this, true, privacy, restrictedUsers);
    }

    @Override
    protected void applyHint(Place place) {
        Promo promo = getPromo();
        if (promo != null && PromoStreams.hasStream(promo.tag)) {
            streamNameEdit.setHint(R.string.promo_title_hint);
        } else {
            super.applyHint(place);
        }
    }

    @Override
    protected void applyLayout(Configuration configuration) {
        // These casts require createButton to sit in a FrameLayout and streamNameContainer in a
        // LinearLayout; otherwise a ClassCastException is thrown.
        ViewGroup.LayoutParams checkBoxContainerLp = checkBoxContainer.getLayoutParams();
        FrameLayout.LayoutParams buttonLp = (FrameLayout.LayoutParams) createButton.getLayoutParams();
        LinearLayout.LayoutParams nameLp = (LinearLayout.LayoutParams) streamNameContainer.getLayoutParams();
        // Portrait stacks the buttons vertically under full-width checkboxes. Every other
        // orientation value, including undefined, takes the landscape branch: a horizontal row, a
        // 320 dp checkbox column and smaller top margins.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            checkBoxContainerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            buttonLp.topMargin = UiUtils.dpToPx(getContext(), 48);
            buttonLp.rightMargin = UiUtils.dpToPx(getContext(), 4);
            nameLp.topMargin = UiUtils.dpToPx(getContext(), 82);
        } else {
            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
            checkBoxContainerLp.width = UiUtils.dpToPx(getContext(), 320);
            buttonLp.topMargin = UiUtils.dpToPx(getContext(), 8);
            buttonLp.rightMargin = UiUtils.dpToPx(getContext(), 16);
            nameLp.topMargin = UiUtils.dpToPx(getContext(), 40);

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_create_promo_stream;
    }
}
