/*
 * Builds the player overlay: a two-page ViewPager2 fed by CommentsPagerAdapter, with a
 * ControlsLayout (a comments view plus stream info, viewers, song info and buttons) placed on the
 * second page. The constructor wires this up only when hosted by PlayerActivity; otherwise
 * controls and commentsContainer stay null. First-run swipe hints are boolean keys in the
 * "preferences" SharedPreferences file, read at construction and cleared through markHintShown or
 * setHintSeen. bindPlayerInfo feeds channel data and a PlayerDataManager, whose callbacks then
 * update viewer counts, viewer lists and top donators; the position it stores selects the parent
 * StreamFragment.
 */
package ru.ok.streamer.ui.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.api.video.model.Stream;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.model.donate.Period;
import ru.ok.streamer.ResourceIds;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.SongInfo;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.comments.CommentsView;
import ru.ok.streamer.ui.comments.JoinedCommentsView;
import ru.ok.streamer.ui.comments.ViewersAdapter;
import ru.ok.streamer.ui.comments.ViewersRecyclerView;
import ru.ok.streamer.ui.comments.comments.CommentsActivity;
import ru.ok.streamer.ui.donation.DonationPanel;
import ru.ok.streamer.ui.profile.group.GroupProfileFragment;
import ru.ok.streamer.ui.profile.user.QuickUsersDialogFragment;
import ru.ok.streamer.ui.profile.user.UserProfileFragment;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.ui.widget.SpacingItemDecoration;
import ru.ok.streamer.window.overlay.live.PublisherListenerAdapter;

/**
 * Outer view of the overlay. The inner ControlsLayout is a non-static class and reads this
 * object's activity, commentsContainer and position fields directly.
 */
public class VideoControlsView extends FrameLayout {

    private final Activity activity;
    private final ControlsLayout controls;
    private final CommentsView commentsContainer;
    /**
     * Pager index of this view's stream, set by bindPlayerInfo. It stays -1 until then and is
     * passed to PlayerActivity.getFragmentAt.
     */
    private int position = -1;
    /**
     * Static, so it is shared by every instance. It is true when the controls page (index 1) was
     * last selected and false after page 0; a newly built view jumps to page 1 only while it is
     * true.
     */
    private static boolean initialPage = true;
    /**
     * Pending-hint flags loaded from preferences in the constructor; true means the hint has not
     * yet been marked as seen.
     */
    private boolean showSwipeRight;
    private boolean showSwipeLeft;
    private boolean showSwipeUpDown;

    public VideoControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view expects to be inflated with an Activity context; any other context makes this
        // cast throw ClassCastException.
        activity = (Activity) context;

        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.VideoControlsView);
        // The first attribute of the styleable array names the layout passed to
        // JoinedCommentsView. A result of -1 means the attribute was not set, and that case is
        // rejected just below.
        int resId = ta.getResourceId(0, -1);
        ta.recycle();
        if (resId == -1) {
            throw new RuntimeException("layoutResId == -1");
        }
        // The pager layout must be inflated into this view before the lookups of view_pager2 and
        // swipe_stub can find anything.
        inflate(context, R.layout.layout_player_controls_pager, this);
        if (activity instanceof PlayerActivity) {
            controls = new ControlsLayout((PlayerActivity) activity, resId);
            commentsContainer = controls.findViewById(R.id.comments_container);

            // When the launching intent asks for it, runAfterLayout defers showKeyboard until the
            // comment field has been laid out.
            if (activity.getIntent().getBooleanExtra("extra_OPEN_KEYBOARD", false)) {
                if (commentsContainer != null && commentsContainer.commentEdit != null) {
                    UiUtils.runAfterLayout(commentsContainer.commentEdit, () -> VideoControlsView.this.showKeyboard());
                }
            }
            ViewPager2 pager2 = findViewById(R.id.view_pager2);
            // The adapter moves this same controls instance into page 1 when that page is bound.
            pager2.setAdapter(new CommentsPagerAdapter(controls));
            // With smoothScroll false, the pager jumps straight to the controls page without
            // animating.
            if (initialPage) {
                pager2.setCurrentItem(1, false);
            }

            // Each key defaults to true, so a hint that was never recorded counts as pending.
            showSwipeRight = shouldShowHint("first_swipe_right");
            showSwipeLeft = shouldShowHint("first_swipe_left");
            showSwipeUpDown = shouldShowHint("first_swipe_up_down");

            View rightSwipeStub = null;
            View leftSwipeStub = null;

            // The first branch runs when a left or right hint is pending, or when the up/down hint
            // was already seen. The else branch runs only when left and right are both seen and
            // up/down is still pending; for example, right=false, left=false and up_down=true
            // shows the up/down hint.
            if (showSwipeLeft || showSwipeRight || !shouldShowHint("first_swipe_up_down")) {
                if (showSwipeRight) {
                    // The right-swipe hint is a freshly inflated view added over the controls. The
                    // left-swipe hint instead comes from a ViewStub in the pager layout.
                    rightSwipeStub = createSwipeHint(R.string.swipe_right, R.drawable.ic_swipe_right);
                    controls.addView(rightSwipeStub);
                }
                if (showSwipeLeft) {
                    leftSwipeStub = ((ViewStub) findViewById(R.id.swipe_stub)).inflate();
                    if (leftSwipeStub != null && showSwipeRight) {
                        // While the right-swipe hint is pending, this starts fully transparent and
                        // the page callback fades it in after the right-swipe hint is done.
                        leftSwipeStub.setAlpha(0f);
                    }
                }

            } else {
                // The up/down hint reuses rightSwipeStub, so the page callback sees it as
                // finalRightSwipeStub. setupSwipeHint records it as seen at once, so later
                // constructions skip it, and tapping it fades it out.
                rightSwipeStub = createSwipeHint(R.string.swipe_up_down, R.drawable.ic_swipe_up_down);
                controls.addView(rightSwipeStub);
                setupSwipeHint(rightSwipeStub, "first_swipe_up_down");
            }

            // Effectively final copies, so the anonymous page callback can capture them.
            View finalLeftSwipeView = leftSwipeStub;
            View finalRightSwipeStub = rightSwipeStub;
            pager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {


                @Override
                public void onPageSelected(int position) {
                    // Reaching page 0 completes the right-swipe hint: the hint is hidden and saved
                    // as seen, and the left-swipe hint, which starts at alpha 0 while right is
                    // pending, fades in. fadeIn ignores a null view.
                    if (position == 0) {
                        if (showSwipeRight) {
                            finalRightSwipeStub.setVisibility(INVISIBLE);
                            markHintShown("first_swipe_right");
                            ViewAnimations.fadeIn(finalLeftSwipeView);
                        }
                        initialPage = false;
                    } else if (position == 1) {
                        if (showSwipeLeft) {
                            finalLeftSwipeView.setVisibility(INVISIBLE);
                            markHintShown("first_swipe_left");
                        }
                        initialPage = true;
                    }
                }

            });
            controls.setMiniPlayerListener(view -> VideoControlsView.this.onMiniPlayerClicked(view));
            // The donation panel is attached only if the comments view exists and DonationPanel
            // reports donations as available for this context.
            if (commentsContainer != null && DonationPanel.isDonationAvailable(context)) {
                commentsContainer.setDonationController(new DonationPanel(this), true);
            }
        } else {
            // Outside PlayerActivity nothing is built. Methods such as release, getCloseButton,
            // bindPlayerInfo and setClickListener check controls for null.
            commentsContainer = null;
            controls = null;
        }
    }


    private void showKeyboard() {
        UiUtils.showKeyboard(commentsContainer.commentEdit);
    }

    /**
     * Delegates to the StreamFragment resolved from the stored position; nothing happens when none
     * is found.
     */
    private void onMiniPlayerClicked(View view) {
        StreamFragment fragment = getParentFragment();
        if (fragment != null) {
            fragment.switchToPlayer();
        }
    }

    public void release() {
        if (controls != null) {
            controls.onRelease();
        }
    }

    public View getCloseButton() {
        return controls != null ? controls.closeButton : null;
    }

    /**
     * Returns the stored flag for the given key, defaulting to true.
     */
    private boolean shouldShowHint(String rightHint) {
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(rightHint, true);
    }

    /**
     * Inflates swipe_stub with no parent, so the caller must add the result to a container. The
     * icon is drawn above the text.
     */
    private View createSwipeHint(@StringRes int textRes, @DrawableRes int icon) {
        final View swipeContainer = inflate(activity, R.layout.swipe_stub, null);
        final TextView textView = swipeContainer.findViewById(R.id.text);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        textView.setText(textRes);
        return swipeContainer;
    }

    /**
     * Persists the hint as seen, then clears the matching in-memory flag. Only the right and left
     * keys have a flag cleared here; any other name is only persisted.
     */
    public void markHintShown(String hintName) {
        setHintSeen(hintName, activity);
        switch (hintName) {
            case "first_swipe_right":
                showSwipeRight = false;
                break;
            case "first_swipe_left":
                showSwipeLeft = false;
                break;
        }
    }

    /**
     * Static so that callers without an instance can mark a hint. apply writes in the background,
     * and shouldShowHint then reads false for the key.
     */
    public static void setHintSeen(String swipeHintName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(swipeHintName, false).apply();
    }

    public ControlsLayout getControls() {
        return controls;
    }

    /**
     * Forwards the bundle and data manager to the controls if they exist. It always stores the
     * pager position that getParentFragment uses.
     */
    public void bindPlayerInfo(ChannelsBundle channelInfo, int position, PlayerDataManager dataManager) {
        if (controls != null) {
            controls.bindInfo(channelInfo, dataManager);
        }
        this.position = position;
    }

    /**
     * Opens the donation screen only when three conditions hold: the PMS timeout (default 0) is
     * positive, at least that many milliseconds have passed since the stored last-shown time, and
     * no swipe hint is pending. With timeout 0 it never opens. With timeout 60000 and a stored
     * time of 0, any current clock passes the time check.
     */
    public void maybeShowDonatePanel() {
        SharedPreferences preferences = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        long donatePanelLastTime = preferences.getLong("donate_panel_last_time", 0);
        long now = System.currentTimeMillis();
        int timeout = PMS.from(getContext()).getIntValue("donate.panel.shown.timeout", 0);
        if (timeout > 0 && (now - donatePanelLastTime) >= timeout
                && !showSwipeLeft && !showSwipeRight && !showSwipeUpDown) {
            commentsContainer.getDonationUiController().openDonationScreen();
        }
    }

    /**
     * Acts only while attached to a window. "START" shows the song; "STOP" and any other value
     * hide it.
     */
    public void updateStreamState(SongInfo songInfo, String obj) {
        if (controls != null && ViewCompat.isAttachedToWindow(this)) {
            switch (obj) {
                case "START": {
                    controls.showSongInfo(songInfo);
                    break;
                }
                case "STOP": {
                    controls.hideSongInfo(songInfo);
                    break;
                }
                default: {
                    controls.hideSongInfo(songInfo);
                }
            }

        }
    }

    public CommentsView getCommentsContainer() {
        return commentsContainer;
    }

    /**
     * Looks up the fragment for the stored position from PlayerActivity; returns null outside
     * PlayerActivity.
     */
    public StreamFragment getParentFragment() {
        return activity instanceof PlayerActivity ? ((PlayerActivity) activity).getFragmentAt(position) : null;
    }

    public void setClickListener(OnClickListener onClickListener) {
        if (controls != null) {
            controls.setAvatarLayoutListener(onClickListener);
        }
    }

    /**
     * True while any of the three hint flags is still set.
     */
    public boolean hasPendingSwipeHints() {
        return showSwipeUpDown || showSwipeRight || showSwipeLeft;
    }

    /**
     * For the up/down hint, the only type the constructor sets up, marking happens immediately.
     * For other types it waits until the hint is tapped.
     */
    private void setupSwipeHint(View swipeHintView, String swipeType) {
        final boolean anyTypeHint = swipeType.equals("first_swipe_up_down");
        if (anyTypeHint) {
            markHintShown("first_swipe_up_down");
        }
        swipeHintView.setOnClickListener(view -> onSwipeHintClicked(swipeHintView, anyTypeHint, swipeType, view));
    }

    /**
     * Tapping fades the hint out to INVISIBLE. Hints other than up/down are marked as seen here.
     */
    private void onSwipeHintClicked(View swipeHintView, boolean anyTypeHint, String swipeType, View view) {
        ViewAnimations.fadeOut(swipeHintView);
        if (!anyTypeHint) {
            markHintShown(swipeType);
        }
    }

    /**
     * Content of page 1: a JoinedCommentsView filling the frame, with layout_player_controls
     * inflated on top. It shows the stream owner's avatar, the title, viewers, song info and
     * buttons, and it handles avatar taps and taps in the viewer list.
     */
    public class ControlsLayout extends FrameLayout
            implements View.OnClickListener, ViewersAdapter.UserClickListener {
        private ChannelsBundle bundle;
        private final ViewersRecyclerView viewersList;
        private final View emptyView;
        private ViewersAdapter viewersAdapter;
        private final View avatarLayout;
        private ImageGlideUrlView avatar;
        private View onlineIndicator;
        private LinearLayout songInfoLayout;
        private ImageGlideCircleView songArt;
        private TextView viewersCounter;
        private ImageView viewersCounterIcon;
        private TextView songAuthor;
        private TextView songName;
        private ImageView miniPlayerButton;
        private ViewStub recentsStub;
        private ViewStub targetStub;
        private View showCommentsButton;
        private View moreButton;
        private LinearLayout trackLayout;
        /**
         * Handler tied to the thread that builds this layout, used only for the delayed track-info
         * fade. showTrackInfo and hideSongInfo clear its queue.
         */
        Handler handler;
        final TextView titleView;

        public ControlsLayout(PlayerActivity context, @LayoutRes int layoutResId) {
            super(context);
            // The comments view is added first so the inflated controls draw above it. Its id lets
            // the outer constructor find it.
            CommentsView commentsView = new JoinedCommentsView(context, layoutResId);
            commentsView.setId(R.id.comments_container);
            addView(commentsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            inflate(context, R.layout.layout_player_controls, this);
            setTag("TAG_CONTROLS");
            titleView = findViewById(R.id.title);
            avatar = findViewById(R.id.avatar);
            viewersList = findViewById(R.id.viewers);
            emptyView = findViewById(R.id.empty_view);
            // initViewersList needs both viewersList and emptyView, so it runs after both lookups.
            initViewersList();
            avatarLayout = findViewById(R.id.avatar_layout);
            onlineIndicator = findViewById(R.id.online);
            songInfoLayout = findViewById(R.id.ll_song_info);
            trackLayout = findViewById(R.id.ll_track);
            songAuthor = findViewById(R.id.tv_song_author);
            songName = findViewById(R.id.tv_song_name);
            songArt = findViewById(R.id.iv_song_art);
            viewersCounter = findViewById(R.id.viewers_counter);
            viewersCounterIcon = findViewById(R.id.viewers_counter_icon);

            viewersCounter.setOnClickListener(view -> ControlsLayout.this.onViewersCounterClick(view));

            recentsStub = findViewById(R.id.donation_recents_stub);
            targetStub = findViewById(R.id.donation_target_stub);
            miniPlayerButton = findViewById(R.id.btn_mini_player);
            avatarLayout.setOnClickListener(this);
            avatar.setOnClickListener(this);
            handler = new Handler();
            showCommentsButton = findViewById(R.id.btn_show_comments);
            showCommentsButton.setOnClickListener(view -> ControlsLayout.this.onShowCommentsClick(context, view));
            moreButton = findViewById(R.id.btn_more);
            moreButton.setOnClickListener(view -> ControlsLayout.this.onMoreClick(view));
            closeButton = findViewById(R.id.close);
            // The mini-player button is made visible only when the PMS flag (default true) allows
            // it and the device runs Lollipop or newer. Otherwise it keeps the visibility set in
            // the layout.
            if (PMS.getBoolean("player.mini.uses", true) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                miniPlayerButton.setVisibility(VISIBLE);
            }
        }

        private void onViewersCounterClick(View view) {
            openViewers();
        }

        /**
         * Ignores taps until bindInfo has stored a bundle, and expects the first channel to carry
         * discussion info, or requireNonNull throws. Without a logged-in user id it starts session
         * creation for a result with request code 42; otherwise it opens CommentsActivity for that
         * discussion.
         */
        private void onShowCommentsClick(PlayerActivity activity, View view) {
            if (bundle == null) {
                return;
            }
            ru.ok.android.onelog.OneLog.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "ui_click").setCustom("param", "comment").build());

            DiscussionInfo discussionInfo = bundle.channels.get(0).discussionInfo;
            Objects.requireNonNull(discussionInfo);
            String userId = AccountUtils.getUserId(getContext());
            if (userId == null || userId.isEmpty()) {
                SessionLauncher.startSessionCreateForResult(activity, true, 42);
            } else
                CommentsActivity.start(getContext(), discussionInfo.id, discussionInfo.type);
        }


        private void onMoreClick(View view) {
            StreamFragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                parentFragment.showMenu(moreButton);
            }
        }

        CommentsView getCommentsContainer() {
            return commentsContainer;
        }

        /**
         * Sets a horizontal layout manager and then, outside the layout editor, a ViewersAdapter
         * that reports clicks to this layout, 8 dp spacing and the empty view. viewersAdapter
         * stays null when the list is missing, the context is null or the view is in edit mode,
         * and the data callbacks skip their updates in that case.
         */
        private void initViewersList() {
            Context context = getContext();
            if (viewersList != null && context != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                viewersList.setLayoutManager(layoutManager);
                if (isInEditMode()) {
                    viewersAdapter = null;
                    return;
                }
                viewersAdapter = new ViewersAdapter(context, this);
                viewersList.setAdapter(viewersAdapter);
                viewersList.addItemDecoration(new SpacingItemDecoration((int) UiUtils.dpToPx(context, 8), layoutManager));
                if (emptyView != null) {
                    UiUtils.attachEmptyView(viewersList, emptyView);
                }
            } else {
                viewersAdapter = null;
            }
        }

        /**
         * Opens a profile only for a user whose id is non-empty and differs from the logged-in
         * user's id. Tapping yourself or an entry without an id does nothing.
         */
        @Override
        public void onUserClicked(@Nullable UserInfo userInfo) {
            if (userInfo != null && !TextUtils.isEmpty(userInfo.userId) && !userInfo.userId.equals(AccountUtils.getUserId(getContext()))) {
                DebugLog.debugFormat("%s", userInfo);
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_small, VideoSource.viewers);
                openUserProfile(userInfo);
            }
        }

        public void openViewers() {
            showViewersDialog();
        }

        /**
         * A null userInfo opens the profile fragment with no arguments, although onUserClicked
         * never passes null.
         */
        private void openUserProfile(@Nullable UserInfo userInfo) {
            Activity context = (Activity) getContext();
            if (context != null) {
                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                if (userInfo == null) {
                    UserProfileFragment.newInstance().show(fm, "profile");
                } else {
                    UserProfileFragment.newInstanceFrom(userInfo).show(fm, "profile");
                }
            }
        }

        /**
         * Opens the viewers dialog only when the data source has at least one user. The anonymous
         * count is passed as the dialog's second argument.
         */
        public void showViewersDialog() {
            Activity context = (Activity) getContext();
            if (context != null && commentsContainer != null && commentsContainer.dataSource != null) {
                ArrayList<UserInfo> viewers = commentsContainer.dataSource.getUsers();
                int currentPosition = commentsContainer.dataSource.getAnonymousCount();
                if (viewers != null && viewers.size() > 0) {
                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                    QuickUsersDialogFragment.newInstance(viewers, currentPosition, true).show(fm, "users");
                }
            }
        }

        /**
         * Stores the bundle for later clicks, then loads the avatar from the first group, or else
         * from the first user, and tags the avatar with that owner for onClick. For the first
         * channel it shows the title and restarts the hide timer. A live stream that has ended
         * (endTime > 0) hides the comments and more buttons.
         */
        public void bindInfo(ChannelsBundle bundle, PlayerDataManager dataManager) {
            this.bundle = bundle;
            if (!bundle.groups.isEmpty()) {
                SimpleUser group = bundle.groups.get(0);
                avatar.loadUrl(group.getPhotoUrl(), R.drawable.ic_group_empty);
                avatar.setTag(R.id.tag_owner, group);
            } else if (!bundle.users.isEmpty()) {
                User user = bundle.users.get(0);
                avatar.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
                avatar.setTag(R.id.tag_owner, user);
            }
            if (!bundle.channels.isEmpty()) {
                Stream info = bundle.channels.get(0);
                titleView.animate().cancel();
                titleView.setAlpha(1f);
                titleView.setVisibility(VISIBLE);
                titleView.setText(info.title);
                scheduleHideTitle();
                if (info.liveInfo != null && info.liveInfo.endTime > 0) {
                    showCommentsButton.setVisibility(GONE);
                    moreButton.setVisibility(GONE);
                } else {
                    showCommentsButton.setVisibility(VISIBLE);
                    moreButton.setVisibility(VISIBLE);
                }
                // Applies only to a stream that is not an ended live stream and only while the PMS
                // flag is on. If there is no owner, the avatar block is hidden; otherwise the
                // viewer counter and its icon are hidden.
                if (!(info.liveInfo != null && info.liveInfo.endTime > 0) && PMS.from(viewersCounter.getContext()).getBooleanValue("top.movies.enabled", true)) {
                    if (bundle.groups.isEmpty() && bundle.users.isEmpty()) {
                        avatarLayout.setVisibility(GONE);
                    } else {
                        viewersCounter.setVisibility(GONE);
                        viewersCounterIcon.setVisibility(GONE);
                    }
                }
            }
            // Each bindInfo call registers one more callback on the data manager.
            dataManager.addCallback(new PublisherListenerAdapter() {

                @Override
                public void onCounts(int size, int totalViewers) {
                    if (viewersAdapter != null) {
                        viewersCounter.setText(Integer.toString(size));
                    }
                }

                @Override
                public void onNames(NamesMessage viewers) {
                    super.onNames(viewers);

                    if (viewersAdapter != null) {
                        viewersAdapter.setViewers(viewers.users);
                    }
                }

                @Override
                public void onDonateStatus(DonateStatus donate) {
                    // Takes the all-time top list and passes on at most its first three entries: 5
                    // entries give subList(0, 3), and 2 entries give subList(0, 2).
                    List<DonateStatus.TopEntry> topEntries = donate.tops.get(Period.ALL_TIME.value);
                    if (commentsContainer != null && topEntries != null) {
                        commentsContainer.setTopDonators(topEntries.subList(0, topEntries.size() < 3 ? topEntries.size() : 3));
                    }
                }

                @Override
                public void onDonate(Donate item, boolean isRetention) {
                    // Uses the same top-three trimming, but a retention donate leaves the shown
                    // top list unchanged.
                    List<DonateStatus.TopEntry> topEntries = item.status.tops.get(Period.ALL_TIME.value);
                    if (!isRetention && commentsContainer != null && topEntries != null) {
                        commentsContainer.setTopDonators(topEntries.subList(0, topEntries.size() < 3 ? topEntries.size() : 3));
                    }
                }
            });
        }

        public ViewStub getRecentsStub() {
            return recentsStub;
        }

        public ViewStub getTargetStub() {
            return targetStub;
        }

        public void setMiniPlayerListener(final OnClickListener clickListener) {
            miniPlayerButton.setOnClickListener(clickListener);
        }

        /**
         * Shows the song block, loads the art with a placeholder, starts the rotation and shows
         * the track text. Tapping the art shows the track text again.
         */
        public void showSongInfo(SongInfo songInfo) {
            songInfoLayout.setVisibility(VISIBLE);
            songName.setText(songInfo.songName);
            songAuthor.setText(songInfo.songAuthor);
            songArt.loadUrl(songInfo.pictureUrl, R.drawable.pic_cover_oval);
            Animation animationRotateCenter = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
            songArt.startAnimation(animationRotateCenter);
            showTrackInfo();
            songArt.setOnClickListener(view -> onSongArtClick(view));
        }

        private void onSongArtClick(View view) {
            showTrackInfo();
        }

        /**
         * Resets the song views and cancels any pending track fade, so that fade cannot run after
         * the song is hidden.
         */
        public void hideSongInfo(SongInfo songInfo) {
            songInfoLayout.setVisibility(GONE);
            trackLayout.setVisibility(INVISIBLE);
            songName.setText("");
            songAuthor.setText("");
            songArt.setImageDrawable(getResources().getDrawable(R.drawable.pic_cover_oval));
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Cancels any pending fade first, so each call restarts the 5000 ms timer. The fade-in
         * plays only if the track was not already visible. When the timer fires, fadeOutTrack
         * plays fade_right, whose end listener sets the track to GONE.
         */
        public void showTrackInfo() {
            Animation animationFadeLeft = AnimationUtils.loadAnimation(getContext(), R.anim.fade_left);
            handler.removeCallbacksAndMessages(null);
            if (trackLayout.getVisibility() != VISIBLE) {
                trackLayout.startAnimation(animationFadeLeft);
            }
            trackLayout.setVisibility(VISIBLE);
            final Animation animationFadeRight = AnimationUtils.loadAnimation(getContext(), R.anim.fade_right);
            animationFadeRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    trackLayout.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            handler.postDelayed(() -> ControlsLayout.this.fadeOutTrack(animationFadeRight), 5000);
        }

        /**
         * Skips the animation when the track is no longer visible, for example after hideSongInfo.
         */
        private void fadeOutTrack(Animation animationFadeRight) {
            if (trackLayout != null && trackLayout.getVisibility() == VISIBLE) {
                trackLayout.startAnimation(animationFadeRight);
            }
        }

        public void setOnlineVisibility(boolean isOnline) {
            onlineIndicator.setVisibility(isOnline ? VISIBLE : INVISIBLE);
        }

        public void setAvatarLayoutListener(OnClickListener listener) {
            avatarLayout.setOnClickListener(listener);
        }

        /**
         * Found in the constructor and exposed to callers through the outer getCloseButton.
         */
        private ImageView closeButton;

        /**
         * Handles the avatar and avatar_layout clicks registered in the constructor;
         * setAvatarLayoutListener can replace the one on avatar_layout. The owner tag set by
         * bindInfo picks a user profile for a User or a group profile for a SimpleUser, and passes
         * whether the online indicator is visible. If the view has no matching tag, nothing opens.
         */
        public void onClick(View v) {
            if (activity != null && activity instanceof PlayerActivity) {
                switch (v.getId()) {
                    case R.id.avatar:
                    case R.id.avatar_layout: {
                        Object tag = v.getTag(R.id.tag_owner);
                        boolean isOnline = onlineIndicator.getVisibility() == VISIBLE;
                        FragmentManager fm = ((PlayerActivity) activity).getSupportFragmentManager();
                        if (tag instanceof User) {
                            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_small, VideoSource.player);
                            User user = (User) tag;
                            UserProfileFragment.newInstance(user.uid, user.name, isOnline).show(fm, "profile");
                        } else if (tag instanceof SimpleUser) {
                            SimpleUser group = (SimpleUser) tag;
                            GroupProfileFragment.newInstance(group.uid, group.name, isOnline).show(fm, "profile");
                        }
                    }
                    break;
                    default:
                        DebugLog.debug("not found listener");
                }
            }
        }

        public void scheduleHideTitle() {
            // The title shows for 5 s, then fades out over 300 ms and becomes GONE. Each bindInfo
            // restarts the hide timer.
            titleView.removeCallbacks(hideTitleRunnable);
            titleView.postDelayed(hideTitleRunnable, TimeUnit.SECONDS.toMillis(5));
        }

        /**
         * A single runnable instance, so that removeCallbacks in scheduleHideTitle cancels the one
         * already posted.
         */
        private final Runnable hideTitleRunnable = () -> ControlsLayout.this.hideTitle();

        /**
         * Skipped when the title is detached. The end listener checks again because the view can
         * be detached while the fade runs.
         */
        private void hideTitle() {
            if (ViewCompat.isAttachedToWindow(titleView)) {
                titleView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (ViewCompat.isAttachedToWindow(titleView)) {
                            titleView.setVisibility(GONE);
                        }
                    }
                }).setDuration(300).start();
            }
        }

        public void onRelease() {

        }
    }

}
