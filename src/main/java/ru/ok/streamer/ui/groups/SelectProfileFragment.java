/*
 * Lets the user pick which profile to act as, their own user or one of their groups, from a
 * horizontally paged row of avatars over a blurred copy of the current avatar. onCreateView builds
 * the views, attaches the page listeners and starts the group loader. onLoadFinished fills the
 * shared adapter and the header listener. Each page change reloads the blurred background and
 * rewrites the name and count lines. Tapping the centred avatar, or the select button after a
 * fade-out, passes the chosen user or group to a CameraCaptureActivity host. Layout sizes are
 * recomputed by orientation on creation and on every configuration change.
 */
package ru.ok.streamer.ui.groups;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import ok.android.api.loader.LoadResult;
import ok.android.api.a.groups.GroupLoader;
import ok.android.utils.ViewAnimations;
import ru.ok.android.util2.NumberFormatter;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.model.Location2;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.groups.ChannelPagerAdapter.Channel;
import ru.ok.streamer.ui.widget.CrossfadeDrawable;
import ru.ok.streamer.utils.glide.BlurTransformation;
import ru.ok.streamer.utils.glide.CropTransformation;

public class SelectProfileFragment extends androidx.fragment.app.Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<LoadResult<GroupList>> {

    /**
     * Completion callback passed to every CrossfadeDrawable built in setBlurredBitmap; it takes no
     * action.
     */
    private static void onDrawableReady(Drawable drawable) {
    }

    private ViewPager pager;
    private ChannelPagerAdapter adapter;
    private View dataLayout;
    private ProgressBar loadingSpinner;
    private Button selectButton;
    private int animTime;

    private ImageView blurView;
    /**
     * One target shared by every background request, so Glide drops a pending load for an earlier
     * page when a new page's image is requested into it.
     */
    private final com.bumptech.glide.request.target.SimpleTarget<Bitmap> blurTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
            setBlurredBitmap(resource);
        }
    };
    private View titleView;
    private View textUnderAvatar;

    /**
     * The user is carried in the arguments under "USER" and is read back by getUser, so the
     * fragment should be created here rather than through the bare constructor.
     */
    public static SelectProfileFragment newInstance(User user) {
        SelectProfileFragment ret = new SelectProfileFragment();

        Bundle args = new Bundle();
        args.putParcelable("USER", user);
        ret.setArguments(args);
        return ret;
    }

    private User getUser() {
        return getArguments().getParcelable("USER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_profile, container, false);
        titleView = root.findViewById(R.id.title);
        blurView = (ImageView) root.findViewById(R.id.select_profile_blur);

        dataLayout = root.findViewById(R.id.data_layout);
        pager = (ViewPager) root.findViewById(R.id.pager);
        // Keeps up to ten pages on each side alive so the alpha and scale transformers can also
        // act on avatars that are off screen.
        pager.setOffscreenPageLimit(10);
        TextView nameView = (TextView) root.findViewById(R.id.name);
        TextView subsView = (TextView) root.findViewById(R.id.subs);


        // bottom line text view, faded and scaled while paging
        textUnderAvatar = root.findViewById(R.id.text_under_avatar);
        adapter = new ChannelPagerAdapter(getContext(), false, this::onAvatarSelected, R.layout.pager_avatar_select_profile);

        // Built before the loader starts, because onLoadFinished calls setSubscriptionInfo and
        // updateCounts on it. A null description view makes updateDescription return at once.
        pageListener = new HeaderPageListener(adapter, getActivity(), nameView, null, subsView, textUnderAvatar);

        // Three listeners run on every page change: the transformers dim and shrink the side
        // avatars, the anonymous one reloads the background, and pageListener rewrites the header
        // text.
        pager.addOnPageChangeListener(new TransformingPageListener(pager, Arrays.asList(new AlphaPageTransformer(0.5f), new ScalePageTransformer(0.6f))));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onProfilePageSelected(position);
            }
        });
        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(adapter);

        loadingSpinner = (ProgressBar) root.findViewById(R.id.loading_spinner);
        animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        selectButton = (Button) root.findViewById(R.id.button_select);
        selectButton.setOnClickListener(SelectProfileFragment.this::onSelectClicked);

        // Hidden until showContent crossfades it in after the first load result.
        dataLayout.setVisibility(View.GONE);

        getLoaderManager().initLoader(0, null, this);

        // Shows the user's own blurred photo before any group data arrives.
        loadBlurredBackground(getUser().getPhotoUrl());

        // Applies the orientation-specific sizes once at creation; onConfigurationChanged repeats
        // this on rotation.
        updateLayout(getResources().getConfiguration());

        return root;
    }

    /**
     * Tapping the avatar already in the centre selects it at once, with no fade. Tapping a side
     * avatar only scrolls the pager to it.
     */
    private void onAvatarSelected(View view, String avatarUrl, int pos, boolean profile, String channelId, Channel channel) {
        if (pager.getCurrentItem() == pos) {
            selectCurrentItem();
        } else {
            pager.setCurrentItem(pos, true);
        }
    }

    private void onSelectClicked(View view) {
        // fade out the whole view, then select
        if (getView() != null) {
            // Selection runs in the end action, after the fade to zero alpha. If getView() returns null,
            // nothing is faded or selected.
            getView().animate().alpha(0.0f).withEndAction(SelectProfileFragment.this::onSelectAnimationEnd);
        }
    }

    private void onSelectAnimationEnd() {
        // Selection is skipped when getActivity() returns null at the end of the fade.
        if (getActivity() != null) {
            selectCurrentItem();
        }
    }

    /**
     * Driven by the pager's page selection and by updatePager after a reset, so the background
     * follows the centred channel.
     */
    private void onProfilePageSelected(int position) {
        Channel channel = adapter.getChannel(position);
        String photoUrl = channel.getAvatarUrl();
        loadBlurredBackground(photoUrl);
    }

    private void loadBlurredBackground(String photoUrl) {
        Activity context = getActivity();
        if (TextUtils.isEmpty(photoUrl)) {
            setBlurredBitmap(null);
        }

        // load a downscaled copy for the blur
        int width = blurView.getWidth() / 8;
        int height = blurView.getHeight() / 8;

        BlurTransformation blur = new BlurTransformation(context, 25);
        CropTransformation cropTransformation = new CropTransformation(width, height);
        com.bumptech.glide.Glide.with(SelectProfileFragment.this)
                .asBitmap().load(photoUrl)
                .transform(cropTransformation, blur)
                .into(blurTarget);
    }

    /**
     * Rebuilds the view's drawable as a crossfade. The new drawable is the blurred bitmap, or a
     * solid grey when the bitmap is null.
     */
    private void setBlurredBitmap(Bitmap resource) {
        Drawable old = blurView.getDrawable();
        Drawable oldDrawable;
        // Only a CrossfadeDrawable set by an earlier call gives a previous image, namely its
        // target. The first call fades in from nothing.
        if (old instanceof CrossfadeDrawable) {
            CrossfadeDrawable firstDrawable = (CrossfadeDrawable) old;
            oldDrawable = firstDrawable.getTarget();
        } else {
            oldDrawable = null;
        }

        Drawable newDrawable;
        if (resource == null) {
            newDrawable = new ColorDrawable(0xFF757575);
        } else {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), resource);
            newDrawable = new CenterCropDrawable(bitmapDrawable);
        }

        // 160 is passed as the crossfade duration.
        CrossfadeDrawable result = new CrossfadeDrawable(newDrawable, oldDrawable,
                SelectProfileFragment::onDrawableReady, 160);
        blurView.setImageDrawable(result);
    }

    /**
     * Shared by onCreateView and onConfigurationChanged. Every value it sets depends only on the
     * orientation and the display size at the time of the call.
     */
    private void updateLayout(Configuration configuration) {
        // update layout values for specified configuration
        updateTitleMargin(configuration);
        updateButtonMargin(configuration);
        setPagerPadding(getActivity(), pager);
        updatePager(configuration);

        // adjust select button width
        ViewGroup.LayoutParams params = selectButton.getLayoutParams();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // In landscape the display height is the shorter side, so the button is as wide as
            // that side less 32dp. For example, a height of 1080px at density 3 gives 1080 − 96 =
            // 984px.
            int width = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            params.width = width - UiUtils.dpToPx(getActivity(), 32);
        }
    }

    private void updatePager(Configuration configuration) {
        // Portrait uses 130/65 item sizes and a 40dp top margin for the line under the avatar.
        // Landscape uses 100/40 and 60dp.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textUnderAvatar.getLayoutParams();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter.setItemSize(130, 65);
            lp.topMargin = UiUtils.dpToPx(getActivity(), 40);
        } else {
            adapter.setItemSize(100, 40);
            lp.topMargin = UiUtils.dpToPx(getActivity(), 60);
        }
        androidx.viewpager.widget.PagerAdapter pagerAdapter = pager.getAdapter();
        // Detaching and reattaching the same adapter makes the pager rebuild its pages, so they
        // take the new item size. It also leaves the pager on page 0, which is why the background
        // is then reloaded for page 0.
        pager.setAdapter(null);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        // Skipped when there are no pages, because onProfilePageSelected reads the channel at the given
        // position.
        if (pagerAdapter.getCount() != 0) {
            onProfilePageSelected(0);
        }
    }

    public static void setPagerPadding(Activity activity, ViewPager pager) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int itemWidth = UiUtils.dpToPx(activity, 140);
        // pager's padding
        int pad = (screenWidth - itemWidth) / 2;
        pager.setPadding(pad, 0, pad, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig);
    }

    @Override
    public androidx.loader.content.Loader<LoadResult<GroupList>> onCreateLoader(int id, Bundle args) {
        return new GroupLoader(getContext(), AccountUtils.getUserId(getContext()));
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<LoadResult<GroupList>> loader, LoadResult<GroupList> result) {
        DebugLog.debug("Loader finish");
        // groups may be null. setData still gets the user, and the subscription info is then left
        // unset, so the user's subscriber count shows as 0.
        final GroupList groups = result.getValue();
        User u = getUser();

        adapter.setData(u, groups);

        if (groups != null) {
            pageListener.setSubscriptionInfo(groups.channel);
        }
        // Fills the header for page 0 before any scroll event, because the pager starts there.
        pageListener.updateCounts(0);

        showContent();
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<LoadResult<GroupList>> loader) {
        DebugLog.debug("loader reset");
    }

    /**
     * The data layout starts GONE, and this swaps it in for the spinner while the spinner is still
     * not GONE.
     */
    protected void showContent() {
        if (loadingSpinner.getVisibility() != View.GONE) {
            ViewAnimations.crossFade(dataLayout, loadingSpinner, animTime);
        }
    }

    private HeaderPageListener pageListener;

    /**
     * Keeps the header texts in step with the avatar nearest the centre while the pager scrolls,
     * and fades and scales one view with the scroll offset. The description view may be null, and
     * then only the title and count are set.
     */
    public static class HeaderPageListener extends ViewPager.SimpleOnPageChangeListener {
        /*package*/ final ChannelPagerAdapter adapter;
        /*package*/ final TextView titleView;
        /*package*/ final TextView descriptionView;
        /*package*/ final TextView countView;
        /*package*/ final View fadingView;

        /**
         * Starts at -1, which matches no page, so the first scroll callback always fills the
         * header.
         */
        private int currentPosition = -1;
        /*package*/ final Context context;
        /**
         * When false, which is the default, a group shows its channel's subscriber count instead
         * of its member count.
         */
        private boolean showMembers = false;

        private Channel2 subscriptionInfo;
        private final NumberFormatter countFormatter = new NumberFormatter();

        public HeaderPageListener(ChannelPagerAdapter adapter, Context context, TextView titleView, TextView descriptionView, TextView countView, View fadingView) {
            this.adapter = adapter;
            this.context = context;
            this.titleView = titleView;
            this.descriptionView = descriptionView;
            this.countView = countView;
            this.fadingView = fadingView;
        }

        public void setShowMembers(boolean showMembers) {
            this.showMembers = showMembers;
        }

        /**
         * Reads the channel at the given position and takes the title and count from whichever of
         * user or group is set. A channel with neither set throws. The plural form is chosen by
         * the raw count, and the formatted string is put into it.
         */
        public void updateCounts(int position) {
            Channel ch = adapter.getChannel(position);
            String title;
            String countLine;
            if (ch.user != null) {
                title = ch.user.name;
                // The user's own subscriber count comes only from the channel data set by
                // setSubscriptionInfo, and is 0 until that data arrives.
                int count = subscriptionInfo != null ? subscriptionInfo.subscribersCount : 0;
                String formattedCount = countFormatter.format(count);
                countLine = context.getResources().getQuantityString(R.plurals.subscribers_count_line, count, formattedCount);
            } else if (ch.group != null) {
                title = ch.group.getGroup().name;
                if (showMembers) {
                    int count = ch.group.getGroup().membersCount; // GroupParser keeps members_count in membersCount
                    String formattedCount = countFormatter.format(count);
                    countLine = context.getResources().getQuantityString(R.plurals.members_count_line, count, formattedCount);
                } else {
                    int count = ch.group.channel.subscribersCount;
                    String formattedCount = countFormatter.format(count);
                    countLine = context.getResources().getQuantityString(R.plurals.subscribers_count_line, count, formattedCount);
                }
            } else {
                throw new RuntimeException("ch.user == null && ch.group == null");
            }

            titleView.setText(title);
            countView.setText(countLine);

            updateDescription(ch);
        }

        private void updateDescription(Channel ch) {
            if (descriptionView == null) {
                return;
            }
            String description = null;
            if (ch.user != null) {
                Location2 location = ch.user.location;
                if (location != null) description = joinNonEmpty(location.city, location.country);
            } else if (ch.group != null) {
                SimpleUser gInfo = ch.group.getGroup();
                description = joinNonEmpty(gInfo.city, gInfo.country);
            } else {
                throw new RuntimeException("ch.group == null && ch.user == null");
            }
            descriptionView.setText(description);
            descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        /**
         * Joins with ", " only when both parts are present. "Kazan" and "Russia" give "Kazan,
         * Russia", "Kazan" and "" give "Kazan", and two empty values give "", which
         * updateDescription then hides.
         */
        private String joinNonEmpty(String cityStr, String countryStr) {
            StringBuilder sb = new StringBuilder();
            boolean cityPresent = !TextUtils.isEmpty(cityStr);
            boolean countryPresent = !TextUtils.isEmpty(countryStr);
            if (cityPresent) sb.append(cityStr);
            if (cityPresent && countryPresent) sb.append(", ");
            if (countryPresent) sb.append(countryStr);
            return sb.toString();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (adapter.getCount() > 0) {
                // Past the halfway point the next page counts as current. Position 2 with offset
                // 0.7 treats page 3 as current, and updateCounts runs only when that differs from
                // the last page shown.
                if (positionOffset > 0.5) {
                    int pos = position + 1;
                    if (pos != currentPosition) {
                        updateCounts(pos);
                    }
                    currentPosition = pos;
                } else {
                    if (position != currentPosition) {
                        updateCounts(position);
                    }
                    currentPosition = position;
                }
                // Goes from 1 at rest, down to 0 at mid-swipe, and back to 1. At offset 0.7,
                // fading is |1.4 − 1| = 0.4 and scale is 0.6 + 0.16 = 0.76, so the view is
                // smallest (0.6) and invisible halfway between pages.
                float fading = Math.abs(positionOffset * 2f - 1f);
                float scale = 0.6f + fading * 0.4f;
                fadingView.setAlpha(fading);
                fadingView.setScaleX(scale);
                fadingView.setScaleY(scale);
            }
        }

        public void setSubscriptionInfo(Channel2 subscriptionInfo) {
            this.subscriptionInfo = subscriptionInfo;
        }
    }

    /**
     * Shared by the direct tap path and the end of the select button's fade. It hands the centred
     * channel's user or group to the host, and throws if the channel has neither.
     */
    private void selectCurrentItem() {
        DebugLog.debug("");
        int currentItem = pager.getCurrentItem();
        Channel ch = adapter.getChannel(currentItem);
        if (ch.user != null) {
            onUserSelected(ch.user);
        } else if (ch.group != null) {
            onGroupSelected(ch.group.getGroup());
        } else {
            throw new IllegalStateException("o.user == null && o.group == null");
        }
    }

    /**
     * Acts only when the host is a CameraCaptureActivity. Under any other host the selection has
     * no effect.
     */
    private void onGroupSelected(SimpleUser ch) {
        Activity activity = getActivity();
        if (activity instanceof CameraCaptureActivity) {
            ((CameraCaptureActivity) activity).selectGroup(ch);
        }
    }

    private void onUserSelected(User ch) {
        Activity activity = getActivity();
        if (activity instanceof CameraCaptureActivity) {
            ((CameraCaptureActivity) activity).selectUser(ch);
        }
    }

    public void updateTitleMargin(Configuration configuration) {
        // Top margin of 114dp in portrait and 16dp in landscape, converted to pixels for the
        // current display.
        int margin = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 114 : 16;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        layoutParams.topMargin = UiUtils.dpToPx(getActivity(), margin);
    }

    private void updateButtonMargin(Configuration configuration) {
        // Bottom margin of 40dp in portrait and 16dp in landscape. The button's layout params are
        // assumed to support margins, and the cast fails otherwise.
        int margin = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 40 : 16;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) selectButton.getLayoutParams();
        layoutParams.bottomMargin = UiUtils.dpToPx(getActivity(), margin);
    }
}
