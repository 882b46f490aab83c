/*
 * Shows one group's profile: an avatar, name, city and country, member count, a blurred toolbar
 * background, a subscribe button and a tabbed pager of streams, optional uploaded videos and
 * subscribers. onCreate binds the views, builds the pager and restarts loader 0, whose
 * GroupProfileLoader result arrives in onLoadFinished and is kept in profileData. The avatar
 * click, the subscribe action, the toolbar background and the options menu all wait on profileData
 * and do nothing, or show no menu, until it is set. The group id comes from the "group_id" extra,
 * or else from the uid of a parcelable "group" extra. Subscribe taps go through LikeActionManager
 * and then markSubscribed or markUnsubscribed, which update the base UI, log stats and flip the
 * cached channel flag.
 */
package ru.ok.streamer.ui.profile.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.tabs.TabLayout;

import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.ShareUtils;

import ru.ok.android.util2.NumberFormatter;
import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.movies.GroupMoviesFragment;
import ru.ok.streamer.ui.movies.UploadedMoviesFragment;
import ru.ok.streamer.ui.profile.BaseProfileActivity;
import ru.ok.streamer.ui.profile.photo.PhotoActivity;
import ru.ok.streamer.ui.profile.subscribers.ChannelSubscribersFragment;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.utils.glide.BlurTransformation;
import ru.ok.streamer.utils.glide.CropTransformation;

/**
 * The activity is its own loader callback and handles only loader id 0; any other id gets a null
 * loader and is ignored in the callbacks.
 */
public final class GroupProfileActivity extends BaseProfileActivity implements LoaderManager.LoaderCallbacks<GroupProfileData> {

    private ImageGlideUrlView avatarView;
    private TextView nameView;
    private TextView addressView;
    private TextView membersCountView;

    /**
     * Null until the first non-null load result arrives; the guards in onAvatarClicked,
     * onSubscribeAction, onLayoutReady and onCreateOptionsMenu depend on that.
     */
    private GroupProfileData profileData;
    /**
     * Set once in onCreate from the PMS flag, default false; it sets both the page count (3 or 2)
     * and which page holds subscribers.
     */
    private boolean videosEnabled;

    /**
     * onCreate reads openSubscribers and uses it to preselect the subscribers tab.
     */
    public static void open(Context context, String groupId, boolean openSubscribers) {
        Intent intent = new Intent(context, GroupProfileActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("extra_open_subscribers", openSubscribers);

        context.startActivity(intent);
    }

    /**
     * Opens on the first tab, streams.
     */
    public static void open(Context context, String groupId) {
        open(context, groupId, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_group);

        avatarView = (ImageGlideUrlView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(view -> onAvatarClicked(view));
        nameView = (TextView) findViewById(R.id.name);
        addressView = (TextView) findViewById(R.id.address);
        membersCountView = (TextView) findViewById(R.id.text_members_count);
        // Read before setAdapter, because the adapter asks getCount as soon as it is attached.
        videosEnabled = PMS.from(getApplicationContext()).getBooleanValue("group.others.profile.videos.enabled", false);

        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // getItem and getPageTitle both map positions through tabForPosition, so page and title
        // always match; with videos off, the two pages are streams and subscribers.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                switch (tabForPosition(position)) {
                    case GroupStreamsFragment:
                        return GroupMoviesFragment.newInstance(getGroupId());
                    case GroupVideosFragment:
                        return UploadedMoviesFragment.newInstance(getGroupId());
                    case GroupSubscribersFragment:
                        return ChannelSubscribersFragment.newInstance(null, getGroupId());
                }
                // Not reached, since tabForPosition maps every int to a tab.
                return null;
            }

            @Override
            public int getCount() {
                return isVideosEnabled() ? 3 : 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (tabForPosition(position)) {
                    case GroupStreamsFragment:
                        return getString(R.string.livestreams);
                    case GroupVideosFragment:
                        return getString(R.string.videos);
                    case GroupSubscribersFragment:
                        return getString(R.string.subscribers);
                }

                return null;
            }
        });

        // Tab titles come from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);

        // Subscribers is always the last page: index 2 of 3 with videos, index 1 of 2 without.
        if(getIntent().getBooleanExtra("extra_open_subscribers", false)) pager.setCurrentItem(isVideosEnabled() ? 2 : 1);

        // Runs after every view field is bound, because onLoadFinished writes into those views.
        loadGroup();
    }

    private void onAvatarClicked(View v) {
        // A tap before the data arrives is ignored, since the group name is not known yet.
        if (profileData == null) return;
        PhotoActivity.start(this, getGroupId(), 1, profileData.group.name);
    }

    private enum GroupTab {
        GroupStreamsFragment,
        GroupVideosFragment,
        GroupSubscribersFragment
    }

    // The second tab shows uploaded videos only when they are enabled, otherwise subscribers
    private GroupTab tabForPosition(int position) {
        switch (position) {
            case 0:
                return GroupTab.GroupStreamsFragment;
            case 1:
                return isVideosEnabled() ? GroupTab.GroupVideosFragment : GroupTab.GroupSubscribersFragment;
            default:
                // Positions 2 and up fall here; getCount only allows position 2 when videos are
                // enabled.
                return GroupTab.GroupSubscribersFragment;
        }
    }

    private boolean isVideosEnabled() {
        return videosEnabled;
    }

    private SimpleUser getGroupFromIntent() {
        return getIntent().getParcelableExtra("group");
    }

    private String getGroupId() {
        // An empty or missing "group_id" extra falls back to the parcelable group's uid; if both
        // are absent, the id is null.
        String id = getIntent().getStringExtra("group_id");
        if (TextUtils.isEmpty(id)) {
            final SimpleUser group = getGroupFromIntent();
            if (group != null) {
                id = group.uid;
            }
        }
        return id;
    }

    protected void loadGroup() {
        // A new loader with id 0 each time, for example after rotation, so it fetches again once
        // it starts.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<GroupProfileData> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // The loader is built with the id as it is at creation time, so a null id goes
                // into both requests.
                return new GroupProfileLoader(this, getGroupId());
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<GroupProfileData> loader, GroupProfileData data) {
        switch (loader.getId()) {
            case 0:
                // A null result (load error or no such group) leaves the screen and profileData as
                // they were.
                if (data == null) return;
                profileData = data;

                // Must come after profileData is assigned, because onLayoutReady reads it to draw
                // the toolbar background.
                onLayoutReady();

                final SimpleUser group = data.group;

                nameView.setText(group.name);

                // Both this view and the member count view are null-checked, since findViewById
                // returns null when the layout has no such id.
                if (addressView != null) {
                    // Only the country is tested; for city A and country B the text is "A, B".
                    // INVISIBLE keeps the row's space so the layout does not shift.
                    if (!TextUtils.isEmpty(group.country)) {
                        addressView.setText(group.city + ", " + group.country);
                        addressView.setVisibility(View.VISIBLE);
                    } else {
                        addressView.setVisibility(View.INVISIBLE);
                    }
                }

                String url = null;

                // mainPhotoUrl takes precedence over getPhotoUrl() as the image URL. onLayoutReady uses
                // the same order for the toolbar background.
                if (!TextUtils.isEmpty(group.mainPhotoUrl)) {
                    url = group.mainPhotoUrl;
                } else if (!TextUtils.isEmpty(group.getPhotoUrl())) {
                    url = group.getPhotoUrl();
                }

                avatarView.loadUrl(url, R.drawable.ic_group_empty);

                // data.channel is never null here, because the loader substitutes an empty channel
                // when none is returned.
                showSubscribeButton(data.channel.subscribed);
                // Makes onCreateOptionsMenu run again now that profileData is set, so the group
                // menu gets inflated.
                supportInvalidateOptionsMenu();
                if (membersCountView != null) {
                    // group.membersCount selects the plural form, and the formatted string is the number
                    // shown.
                    final String strMembersCount = new NumberFormatter().format(group.membersCount);
                    membersCountView.setText(getResources().getQuantityString(R.plurals.members_count_line,
                            group.membersCount,
                            strMembersCount));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<GroupProfileData> loader) {
        switch (loader.getId()) {
            case 0:
                DebugLog.debug("group loader reset");
                break;
        }
    }

    @Override
    protected void onSubscribeAction() {
        // Ignored until the group and channel are loaded.
        if (profileData == null) return;

        if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
            // Without an auth token, session creation starts (request code 0) instead of a
            // subscription change.
            SessionLauncher.startSessionCreateForResult(this, true, 0);
        } else {
            final Channel2 channel = profileData.channel;
            final SimpleUser group = profileData.group;
            // A missing channel id, as on the loader's empty placeholder channel, still subscribes
            // by group uid; unsubscribing is only offered when a real channel exists.
            if (channel == null || channel.id == null || channel.id.length() <= 0) {
                if (group == null) {
                    new CrashlyticsLogSink().logException(new NullPointerException("group == null for " + getGroupId()));
                } else {
                    LikeActionManager.getInstance().subscribeGroup(group.uid);
                    markSubscribed();
                }
            } else {
                final LikeActionManager likeActionManager = LikeActionManager.getInstance();
                // Toggles on the cached flag, which markSubscribed and markUnsubscribed flip, so
                // repeated taps alternate.
                if (channel.subscribed) {
                    likeActionManager.unsubscribeGroup(group.uid);
                    markUnsubscribed();
                } else {
                    likeActionManager.subscribeGroup(group.uid);
                    markSubscribed();
                }
            }
        }
    }

    @Override
    protected void markSubscribed() {
        super.markSubscribed();
        SubscriptionStats.logSubscribeChannel(getGroupId());
        // Keeps the cached flag in line with the button, so the next onSubscribeAction takes the
        // opposite branch.
        profileData.channel.subscribed = true;
    }

    @Override
    protected void markUnsubscribed() {
        super.markUnsubscribed();
        SubscriptionStats.logUnsubscribeChannel(getGroupId());
        profileData.channel.subscribed = false;
    }

    @Override
    protected void onLayoutReady() {
        // Returns early until both the toolbar and the loaded group exist; onLoadFinished calls
        // this again once the data arrives.
        if (collapsingToolbar == null) return;
        if (profileData == null || profileData.group == null) return;
        String url = profileData.group.mainPhotoUrl;
        if (TextUtils.isEmpty(url)) url = profileData.group.getPhotoUrl();

        // When there is no image, the toolbar gets a flat gray background instead.
        if (TextUtils.isEmpty(url)) {
            collapsingToolbar.setBackgroundColor(getResources().getColor(R.color.gray_33));
            return;
        }
        Context context = getApplicationContext();
        // The image is cropped to an eighth of the toolbar in each dimension and then blurred,
        // e.g. a 1080x480 toolbar gives a 135x60 crop; a toolbar not yet measured gives 0.
        int width = collapsingToolbar.getWidth() / 8;
        int height = collapsingToolbar.getHeight() / 8;

        BlurTransformation blurTransformation = new BlurTransformation(context, 12);
        CropTransformation cropTransformation = new CropTransformation(width, height);
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this)
                .asBitmap()
                .load(url)
                .transform(cropTransformation, blurTransformation);

        // The blurred bitmap replaces the toolbar background when Glide delivers it; nothing is
        // set if loading fails.
        requestBuilder.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                BitmapDrawable d = new BitmapDrawable(getResources(), resource);
                collapsingToolbar.setBackground(d);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before data arrives the menu stays empty; supportInvalidateOptionsMenu in onLoadFinished
        // brings this back once profileData is set.
        if (profileData != null) {
            getMenuInflater().inflate(R.menu.group_profile, menu);
        }
        // Returning true lets the menu show even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The toolbar's up button just closes this screen.
            case android.R.id.home:
                DebugLog.debug("Finish item click");
                finish();
                return true;
            case R.id.menu_open_profile:
                openProfile();
                return true;
            case R.id.menu_share:
                shareProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One URL built from the group id serves both opening the profile and sharing it.
     */
    private String getGroupUrl(){
        return "http://ok.ru/group/"+ getGroupId();
    }

    @Override
    protected void openProfile() {
        ShareUtils.openUrl(this, getGroupUrl());
    }

    @Override
    protected void shareProfile(){
        ShareUtils.shareProfile(this, getGroupUrl());
    }
}
