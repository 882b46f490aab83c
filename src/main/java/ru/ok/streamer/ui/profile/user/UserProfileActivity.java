/*
 * Shows a user's profile screen: a horizontal avatar pager (`userPager`) whose first page is the
 * user and whose other pages are that user's groups, and below it a tabbed pager (`viewPager`)
 * whose tabs depend on the selected avatar and on feature flags read from PMS. A loader fetches
 * `ProfileData`, then fills the avatar adapter, the subscribe button, the header texts and the
 * options menu. Changing the avatar page rebuilds every tab through `notifyDataSetChanged` and
 * `POSITION_NONE`, and reloads the blurred header background through Glide. The floating button
 * uploads a video, and tapping an avatar opens or replaces the photo. Upload results come back
 * through `onRequestOk`, and `lastPageType` lets one movies tab mark its sibling tab for a
 * refresh.
 */
package ru.ok.streamer.ui.profile.user;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import ok.android.api.service.UploadService;
import ok.android.api.service.UploadVideoService;
import ok.android.utils.ShareUtils;

import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.groups.AlphaPageTransformer;
import ru.ok.streamer.ui.groups.ChannelPagerAdapter;
import ru.ok.streamer.ui.groups.ScalePageTransformer;
import ru.ok.streamer.ui.groups.SelectProfileFragment;
import ru.ok.streamer.ui.groups.TransformingPageListener;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.movies.GroupMoviesFragment;
import ru.ok.streamer.ui.movies.UploadedMoviesFragment;
import ru.ok.streamer.ui.movies.UserMoviesFragment;
import ru.ok.streamer.ui.movies.UserUploadedVideosFragment;
import ru.ok.streamer.ui.profile.BaseProfileActivity;
import ru.ok.streamer.ui.profile.photo.PhotoActivity;
import ru.ok.streamer.ui.profile.subscribers.ChannelSubscribersFragment;
import ru.ok.streamer.ui.profile.view.SubscriptionsFragment;
import ru.ok.streamer.ui.settings.SettingsActivity;
import ru.ok.streamer.ui.widget.ComplaintUserDialog;
import ru.ok.streamer.ui.widget.CrossfadeDrawable;
import ru.ok.streamer.utils.ImagePicker;
import ru.ok.streamer.utils.glide.BlurTransformation;
import ru.ok.streamer.utils.glide.CropTransformation;

public class UserProfileActivity extends BaseProfileActivity
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<ProfileData> {

    /**
     * Kinds of tab in the lower pager; `getPageType` maps a tab index to one of these, and
     * `getItem`, `getPageTitle` and the refresh logic all switch on it.
     */
    private enum PageType {
        UserStreamsFragment, UserVideosFragment, UserSubscribersFragment, UserSubscriptionsFragment,
        GroupStreamsFragment, GroupVideosFragment, GroupSubscribersFragment
    }
    ;

    /**
     * Request code for the camera permission asked by `pickPhoto`; `onRequestPermissionsResult`
     * matches it to replay the stored pick.
     */
    private static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 293;
    /**
     * Request code for the storage permission asked by `openVideoPicker`; a grant reopens the
     * video picker.
     */
    private static final int REQUEST_CODE_ASK_UPLOADER_PERMISSIONS = 294;

    private static final String EXTRA_USER_ID = "extra_user_id";
    private static final String EXTRA_USER = "extra_user";
    private static final String EXTRA_OPEN_SUBSCRIBERS = "extra_open_subscribers";

    /**
     * Id of the signed-in account, read in `onCreate`; it is compared with `getProfileUserId` to
     * tell whether this is the viewer's own profile.
     */
    private String currentUserId;
    /**
     * Channel of the profile user, taken from the loader result; its `subscribed` flag decides
     * which way `onSubscribeAction` toggles. It stays null until the first load finishes.
     */
    private Channel2 userInfo;
    /**
     * Null until `onLoadFinished` receives data with a user; `markSubscribed` and
     * `markUnsubscribed` write through it.
     */
    private ProfileData profileData;
    private ChannelPagerAdapter groupAdapter;
    /**
     * Last fragment instances built by `getItem` for the streams and videos tabs. They are used to
     * refresh a tab when it is reselected after being marked, or after a video upload.
     */
    private UserMoviesFragment userStreamsFragment;
    private UserUploadedVideosFragment userVideosFragment;
    private GroupMoviesFragment groupStreamsFragment;
    private UploadedMoviesFragment groupVideosFragment;
    private SelectProfileFragment.HeaderPageListener headerController;
    /**
     * Mirrors the selected avatar page, so it can be restored after `onLoadFinished` resets the
     * avatar adapter.
     */
    private int currentPage = 0;
    /**
     * Null until the profile has loaded; while null, the block menu item is left untouched and
     * selecting it does nothing.
     */
    private Boolean blocked;
    private ViewPager userPager;
    private FragmentStatePagerAdapter pagerAdapter;
    /**
     * `pendingAllowEdit` and `pendingSource` hold the arguments of a `pickPhoto` call that is
     * waiting on the camera permission dialog.
     */
    boolean pendingAllowEdit;
    private ImagePicker imagePicker;
    String pendingSource;

    /**
     * Flags read once in `onCreate`, each false unless PMS says otherwise; they decide whether the
     * videos tabs and the upload button exist.
     */
    private boolean profileVideosEnabled;
    private boolean otherUsersVideosEnabled;
    private boolean groupVideosEnabled;
    private boolean uploaderEnabled;

    /**
     * Tab type to refresh the next time it is selected; set by `trackFragmentType` and cleared
     * after one refresh.
     */
    private PageType lastPageType = null;

    /**
     * A null `userId` makes the screen show the signed-in account, because `getProfileUserId`
     * falls back to it. An optional `User` is passed along so `onPostCreate` can fill the header
     * before the loader returns.
     */
    public static void start(Context context, String userId, User user, boolean openSubscribers) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_OPEN_SUBSCRIBERS, openSubscribers);
        if (user != null) {
            intent.putExtra(EXTRA_USER, user);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, String userId, User user) {
        UserProfileActivity.start(context, userId, user, false);
    }

    /**
     * Same as the three-argument `start`; the subscribers tab is not preselected.
     */
    public static void startWithoutSubscribers(Context context, String userId, User user) {
        UserProfileActivity.start(context, userId, user, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is built first, before any avatar tap can reach `pickPhoto`.
        imagePicker = new ImagePicker(false, this.getString(R.string.avatar_upload_select_source_title), this, "ru.ok.live");
        setContentView(R.layout.activity_profile_user);
        // `currentUserId` must be set before `isOwnProfile` runs on the next lines, because that
        // check compares against it.
        currentUserId = AccountUtils.getUserId(getApplicationContext());
        userPager = (ViewPager) findViewById(R.id.user_pager);
        final boolean isOwn = isOwnProfile();
        // Avatar and add-photo taps inside the pager pages are routed to `onAvatarAction`,
        // together with the page position and channel data.
        groupAdapter = new ChannelPagerAdapter(this, isOwn, (view, url, pos, isUser, id, data) -> onAvatarAction(view, url, pos, isUser, id, data), R.layout.pager_avatar_profile);
        userPager.setAdapter(groupAdapter);
        // Keeps up to 30 avatar pages on each side of the current one attached, rather than
        // recreating them while scrolling.
        userPager.setOffscreenPageLimit(30);
        TextView name = (TextView) findViewById(R.id.channel_name);
        TextView location = (TextView) findViewById(R.id.channel_location);
        TextView stats = (TextView) findViewById(R.id.channel_subs);
        LinearLayout pagerViewContainer = (LinearLayout) findViewById(R.id.text_under_avatar);
        // Listens to avatar page changes and rewrites the name, location and subscriber texts
        // under the pager for the selected channel.
        headerController = new SelectProfileFragment.HeaderPageListener(groupAdapter, this, name, location, stats, pagerViewContainer);
        headerController.setShowMembers(true);
        userPager.addOnPageChangeListener(headerController);
        profileVideosEnabled = PMS.from(getApplicationContext()).getBooleanValue("profile.videos.enabled", false);
        otherUsersVideosEnabled = PMS.from(getApplicationContext()).getBooleanValue("profile.other.users.videos.enabled", false);
        groupVideosEnabled = PMS.from(getApplicationContext()).getBooleanValue("group.profile.videos.enabled", false);
        uploaderEnabled = PMS.from(getApplicationContext()).getBooleanValue("uploader.enabled", false);
        // Pages next to the centre are faded to 0.5 alpha and scaled to 0.6.
        // `AddPhotoFadeTransformer` gets the own-profile flag.
        userPager.addOnPageChangeListener(new TransformingPageListener(userPager, Arrays.asList(new ViewPager.PageTransformer[]{new AlphaPageTransformer(0.5f),
                new ScalePageTransformer(0.6f), new AddPhotoFadeTransformer(isOwn)}
        )));
        userPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Switching owners rebuilds every lower tab: `getItemPosition` returns
                // `POSITION_NONE`, so `notifyDataSetChanged` recreates the fragments and
                // recomputes the tab count for the new owner. The header background is reloaded
                // for the new avatar. The subscribe button is shown only on the user page
                // (position 0), and only for someone else's profile.
                currentPage = position;
                pagerAdapter.notifyDataSetChanged();
                onLayoutReady();
                boolean isOwn = TextUtils.equals(getProfileUserId(), currentUserId);
                subscribeContainer.setVisibility(!isOwn && position == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> onUploadVideoClicked(view));

        fab.hide();
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int idx, float percent, int offset) {

            }

            @Override
            public void onPageSelected(int idx) {
                // The upload button is shown only on tab 1, and only when that tab is a videos
                // tab. For example, with the user page selected and `hasUserVideosTab` true, tab 1
                // is `UserVideosFragment`, so the button shows.
                if (uploaderEnabled && idx == 1) {
                    if ((isUserTabSelected() && hasUserVideosTab()) || (!isUserTabSelected() && hasGroupVideosTab())) {
                        fab.show();
                    } else {
                        fab.hide();
                    }
                } else {
                    fab.hide();
                }

                // Selecting the tab that `trackFragmentType` marked refreshes its fragment once,
                // then clears the mark. If the fragment was never created, the mark is cleared
                // without a refresh.
                PageType currentPageType = getPageType(idx);
                if (lastPageType != null && currentPageType == lastPageType) {
                    if (lastPageType == PageType.UserStreamsFragment && userStreamsFragment != null) {
                        userStreamsFragment.onRefresh();
                    } else if (lastPageType == PageType.UserVideosFragment && userVideosFragment != null) {
                        userVideosFragment.onRefresh();
                    } else if (lastPageType == PageType.GroupStreamsFragment && groupStreamsFragment != null) {
                        groupStreamsFragment.onRefresh();
                    } else if (lastPageType == PageType.GroupVideosFragment && groupVideosFragment != null) {
                        groupVideosFragment.onRefresh();
                    }
                    lastPageType = null;
                }
            }

            @Override
            public void onPageScrollStateChanged(int idx) {

            }
        });
        viewPager.setAdapter(pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public androidx.fragment.app.Fragment getItem(int position) {
                // The owner comes from the avatar pager, not from the tab position. A non-zero
                // avatar page must carry group data, otherwise building the tab fails with an
                // exception. `group` is non-null in every group case, because `getPageType`
                // returns group types only when a group page is selected.
                int pos = userPager.getCurrentItem();
                GroupItem group = null;
                if (!isUserTabSelected()) {
                    ChannelPagerAdapter.Channel data = groupAdapter.getChannel(pos);
                    if (data.group != null) {
                        group = data.group;
                    } else {
                        throw new NullPointerException("data.group == null, " + data);
                    }
                }
                PageType pageType = getPageType(position);
                switch (pageType) {
                    case UserStreamsFragment:
                        return userStreamsFragment = UserMoviesFragment.newInstance(getProfileUserId());
                    case UserVideosFragment:
                        return userVideosFragment = UserUploadedVideosFragment.newInstance(getProfileUserId());
                    case GroupStreamsFragment:
                        return  groupStreamsFragment = GroupMoviesFragment.newInstance(group.getGroup().uid);
                    case GroupVideosFragment:
                        return groupVideosFragment = UploadedMoviesFragment.newInstance(group.getGroup().uid);
                    case UserSubscribersFragment:
                        return ChannelSubscribersFragment.newInstance(getProfileUserId(), null);
                    case UserSubscriptionsFragment:
                        return SubscriptionsFragment.newInstance(getProfileUserId());
                    case GroupSubscribersFragment:
                        return ChannelSubscribersFragment.newInstance(null, group.getGroup().uid);
                    default:
                        return null;
                }
            }

            @Override
            public int getCount() {
                // The count matches `getPageType`. The user page has streams, videos, subscribers
                // and subscriptions (4), or 3 without videos. A group page has streams, videos and
                // subscribers (3), or 2 without videos.
                return userPager.getCurrentItem() == 0 ? (hasUserVideosTab() ? 4 : 3) : (hasGroupVideosTab() ? 3 : 2);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                PageType pageType = getPageType(position);
                switch (pageType) {
                    case UserStreamsFragment:
                    case GroupStreamsFragment:
                        return getString(R.string.livestreams);
                    case UserVideosFragment:
                    case GroupVideosFragment:
                        return getString(R.string.videos);
                    case UserSubscribersFragment:
                    case GroupSubscribersFragment:
                        return getString(R.string.subscribers);
                    case UserSubscriptionsFragment:
                        return getString(R.string.subscriptions);
                    default:
                        return null;
                }
            }

            @Override
            public int getItemPosition(Object object) {
                // Forces every tab fragment to be rebuilt on `notifyDataSetChanged`, which
                // switching avatar pages relies on.
                return POSITION_NONE;
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Selects the subscribers tab, whose index depends on getPageType and the videos flags.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_SUBSCRIBERS, false)) {
            viewPager.setCurrentItem(hasUserVideosTab() ? 2 : 1);
        }
        // Must run after the adapters are set; it only pads the avatar pager so neighbouring pages
        // peek in.
        setupPagerLayout();
        // On the viewer's own profile, the avatar pager fills its parent. Otherwise, the parent is
        // padded by the action bar height, and the text block is pinned to the top with a 160dp
        // margin.
        if (isOwn) {
            userPager.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            ((View) userPager.getParent()).setPadding(0, getActionBarHeight(), 0, 0);
            pagerViewContainer.setGravity(Gravity.TOP);
            ((ViewGroup.MarginLayoutParams) pagerViewContainer.getLayoutParams()).topMargin = UiUtils.dpToPx(this, 160);
        }
    }

    private void onUploadVideoClicked(View fab) {
        openVideoPicker();
    }

    /**
     * Maps a tab index to its type for the selected owner. On the user page without videos: 0
     * streams, 1 subscribers, 2 subscriptions. With videos: 0 streams, 1 videos, 2 subscribers, 3
     * subscriptions. On a group page without videos: 0 streams, 1 subscribers. Indexes past the
     * end fall to the last tab type.
     */
    private PageType getPageType(int position) {
        if (isUserTabSelected()) {
            switch (position) {
                case 0:
                    return PageType.UserStreamsFragment;
                case 1:
                    if (hasUserVideosTab()) {
                        return PageType.UserVideosFragment;
                    } else {
                        return PageType.UserSubscribersFragment;
                    }
                case 2:
                    if (hasUserVideosTab()) {
                        return PageType.UserSubscribersFragment;
                    } else {
                        return PageType.UserSubscriptionsFragment;
                    }
                default:
                    return PageType.UserSubscriptionsFragment;
            }

        } else {
            switch (position) {
                case 0:
                    return PageType.GroupStreamsFragment;
                case 1:
                    if (hasGroupVideosTab()) {
                        return PageType.GroupVideosFragment;
                    } else {
                        return PageType.GroupSubscribersFragment;
                    }
                default:
                    return PageType.GroupSubscribersFragment;
            }

        }
    }

    /**
     * Avatar page 0 is the profile user; every other page is a group.
     */
    private boolean isUserTabSelected() {
        return userPager.getCurrentItem() == 0;
    }

    /**
     * The loader starts here, after `onCreate` has built the adapters it fills. A `User` passed in
     * the intent is shown right away, so the header is not empty while loading.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initLoader();
        User user = getIntent().getParcelableExtra(EXTRA_USER);
        if (user != null) {
            groupAdapter.setData(user, null);
            onLayoutReady();
        }
    }

    /**
     * From API 23 on, a missing storage permission triggers a request and an early return;
     * `onRequestPermissionsResult` calls back here once it is granted. The chosen video returns to
     * `onActivityResult` under request code 45.
     */
    private void openVideoPicker() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasStoragePermission = true;
            int permissionCheckResponse = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean granted = permissionCheckResponse == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                hasStoragePermission = false;
            }
            if (!hasStoragePermission) {
                //request permission
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_UPLOADER_PERMISSIONS);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 45);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Results other than OK, such as a cancelled chooser, go straight to the base class.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            switch (requestCode) {
                case 234:

                    if (resultCode != Activity.RESULT_CANCELED) {
                        // Request code 234 comes from `pickPhoto`; the picker turns the returned
                        // intent into an image `Uri`.
                        selectedImage = imagePicker.getResultUri(resultCode, imageReturnedIntent);
                        if (selectedImage != null) {
                            int position = userPager.getCurrentItem();
                            // The upload targets the group of the current avatar page, or the
                            // user's own avatar when `groupId` is null.
                            String groupId = groupAdapter.getChannel(position).group == null ? null : groupAdapter.getChannelId(position);
                            uploadAvatar(groupId, selectedImage);
                        }
                    }
                    break;
                case 45: {
                    uploadSelectedVideo(imageReturnedIntent);
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    private void uploadSelectedVideo(Intent imageReturnedIntent) {
        // The `VideoSource` and group id follow the avatar page: on the user page
        // `getCurrentGroupId` returns null, so the video goes to the user. Progress and the result
        // arrive through `resultReceiver`, and `onRequestOk` handles them.
        Uri selectedVideo = imageReturnedIntent.getData();
        Context context = getApplicationContext();
        if (selectedVideo != null) {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("user_id", AccountUtils.getUserId(context));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            VideoSource videoSource = isUserTabSelected() ? VideoSource.userUploaded_videos : VideoSource.groupUploaded_videos;
            String groupId = getCurrentGroupId();
            UploadVideoService.startUpload(context, selectedVideo, groupId, false, resultReceiver, null, videoSource);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS:
                // The pick is replayed with `ask` false, so the chooser opens whether or not the
                // camera was granted, and no second permission prompt appears.
                if (pendingSource != null) {
                    pickPhoto(pendingSource, pendingAllowEdit, false);
                }

                break;
            case REQUEST_CODE_ASK_UPLOADER_PERMISSIONS:
                // The picker is reopened only on a grant; a denial leaves the screen as it was.
                if (androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    openVideoPicker();
                }
                break;
            default:
                break;
        }
    }


    private boolean isOwnProfile() {
        return getProfileUserId() != null && getProfileUserId().equals(currentUserId);
    }

    /**
     * True only while the user page is selected. Example: with the flag on and another person's
     * profile, it also needs `otherUsersVideosEnabled`; with the flag off it is always false.
     */
    private boolean hasUserVideosTab() {
        return profileVideosEnabled && isUserTabSelected() && (isOwnProfile() || otherUsersVideosEnabled);
    }

    /**
     * Group videos tabs appear only on the viewer's own profile.
     */
    private boolean hasGroupVideosTab() {
        return groupVideosEnabled && isOwnProfile();
    }

    /**
     * Read from the intent on every call; without the extra, the screen shows the signed-in
     * account.
     */
    private String getProfileUserId() {
        String userId;
        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        if (userId == null) {
            userId = AccountUtils.getUserId(getApplicationContext());
        }
        return userId;
    }

    private void onAvatarAction(View v, String url, final int pos, final boolean isUser, String id, ChannelPagerAdapter.Channel data) {
        // A tap on an avatar that is not centred only scrolls to it; it acts only on the selected
        // page.
        if (pos != userPager.getCurrentItem()) {
            userPager.setCurrentItem(pos, true);
            return;
        }
        boolean isGroup = !isUser;
        switch (v.getId()) {
            case R.id.avatar:
                openAvatarPhoto(url, id, isUser, data);
                break;
            case R.id.btn_add_photo:
                // A group avatar is opened as editable, and the user's avatar is not; `pickPhoto`
                // then lets a non-editable pick through only for the signed-in user's own id.
                pickPhoto(id, isGroup, true);
                break;
            default:
                // Any other view id reaching this handler throws.
                throw new IllegalStateException("unknown view id" + v.getId());
        }
    }

    private void openAvatarPhoto(String url, String id, boolean isUser, ChannelPagerAdapter.Channel data) {
        // Nothing opens without an avatar URL. `PhotoActivity` receives 0 for a user and 1 for a
        // group.
        if (url != null) {
            PhotoActivity.start(this, id, isUser ? 0 : 1, data.getTitle());
        }
    }

    private void pickPhoto(String id, boolean editable, boolean ask) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasCameraPermission = true;
            int permissionCheckResponse = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
            boolean granted = permissionCheckResponse == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                hasCameraPermission = hasCameraPermission && false;
            }

            // With `ask` set and the camera not granted, the permission is requested and the id
            // and flag are stored for the replay in `onRequestPermissionsResult`.
            if (!hasCameraPermission && ask) {
                //request permission
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
                pendingSource = id;
                pendingAllowEdit = editable;
                return;
            }
        }
        Intent intent = null;
        // Example: on the user's own avatar, `editable` is false but the id equals
        // `currentUserId`, so the chooser opens. For someone else's avatar, `intent` stays null
        // and nothing happens.
        if (editable) {
            intent = imagePicker.createChooserIntent();
        } else if (TextUtils.equals(currentUserId, id)) {
            intent = imagePicker.createChooserIntent();
        }
        if (intent != null) {
            startActivityForResult(intent, 234);
        }
    }

    private void setupPagerLayout() {
        Display d = getWindowManager().getDefaultDisplay();
        // Centres a 140dp-wide page. On a 1080px screen at density 3, 140dp is 420px, so each side
        // gets (1080 − 420) / 2 = 330px.
        int margin = (d.getWidth() - UiUtils.dpToPx(this, 140)) / 2;
        userPager.setPadding(margin, 0, margin, 0);
        userPager.setPageMargin(0);
    }

    private int getActionBarHeight() {
        int[] attrs = {android.R.attr.actionBarSize};
        TypedValue typedValue = new TypedValue();
        TypedArray a = obtainStyledAttributes(typedValue.data, attrs);
        // Reads the theme's action bar size in pixels, or −1 if it does not resolve; the typed
        // array is recycled right after the read.
        int size = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return size;
    }

    protected void initLoader() {
        // `restartLoader` drops any earlier result and loads again, which is how `onRequestOk`
        // shows a newly uploaded avatar.
        androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public androidx.loader.content.Loader<ProfileData> onCreateLoader(int id, Bundle args) {
        String userId = getProfileUserId();
        return new UserProfileLoader(getApplicationContext(), userId);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ProfileData> loader, ProfileData data) {
        // Results without a user are ignored, so the screen keeps whatever it showed before.
        if (loader.getId() == 0 && data != null && data.user != null) {
            profileData = data;
            blocked = data.blocked;
            User user = profileData.user;
            userInfo = profileData.channel.channel;
            showSubscribeButton(userInfo.subscribed);
            boolean isCurrentUserProfile = TextUtils.equals(getProfileUserId(), currentUserId);
            subscribeContainer.setVisibility(!isCurrentUserProfile ? View.VISIBLE : View.GONE);
            invalidateOptionsMenu();
            // The adapter gets channel data only on the viewer's own profile; for others, only the
            // user is passed.
            groupAdapter.setData(user, isCurrentUserProfile ? profileData.channel : null);
            headerController.setSubscriptionInfo(profileData.channel.channel);

            // Detaching and reattaching the adapter rebuilds all avatar pages with the new data.
            // `currentPage` then restores the selection, and the header counts are updated for it.
            userPager.setAdapter(null);
            userPager.setAdapter(groupAdapter);
            userPager.setCurrentItem(currentPage);
            headerController.updateCounts(currentPage);
            onLayoutReady();
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ProfileData> loader) {
        if (loader.getId() == 0) {
            DebugLog.debug("user loader reset");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an auth token, no menu is shown at all.
        if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
            return true;
        }
        // Until the profile loads, the inflated items stay as they are; `onLoadFinished` calls
        // `invalidateOptionsMenu` so this runs again with data.
        if (blocked == null) {
            return true;
        }
        // Block, complaint and settings depend on whether the profile is the viewer's own: block
        // and complaint show only for others, settings only for oneself.
        boolean youself = TextUtils.equals(currentUserId, getProfileUserId());
        MenuItem menuItem = menu.findItem(R.id.block);
        menuItem.setVisible(!youself);
        if (blocked) {
            menuItem.setTitle(R.string.unblock_user_short);
        } else {
            menuItem.setTitle(R.string.block_user_short);
        }
        menu.findItem(R.id.complaint).setVisible(!youself);
        menu.findItem(R.id.menu_share).setVisible(true);
        menu.findItem(R.id.menu_navigation_item_settings).setVisible(youself);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_navigation_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_open_profile:
                openProfile();
                break;
            case R.id.menu_share:
                shareProfile();
                break;
            case R.id.complaint:
                ComplaintUserDialog.newInstance(getProfileUserId()).show(getSupportFragmentManager(),
                        "ComplainUserDialog");
                break;
            case R.id.block:
                // Before the block state is known, the item is not handled.
                if (blocked == null) {
                    return false;
                }
                if (blocked) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.unblock_user, VideoSource.profile);
                } else {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.block_user, VideoSource.profile);
                }
                // The flag and the menu title switch once the request succeeds.
                final boolean toFlag = !blocked;
                UserProfileFragment.blockUserInBackground(this, getProfileUserId(), toFlag, () -> {
                    blocked = toFlag;
                    invalidateOptionsMenu();
                });
                break;
            case android.R.id.home:
                DebugLog.debug("Finish item click");
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onRequestOk(int resultCode, Bundle data) {
        DebugLog.debug("result ok");
        // Dispatches on the command name in the service result. A video upload refreshes the
        // videos tab of the selected owner, if it was created. An avatar upload reloads the
        // profile.
        switch (data.getString("COMMAND_NAME")) {
            case "ok.android.api.service.action.UPLOAD_VIDEO":
                if (isUserTabSelected() && userVideosFragment != null) {
                    userVideosFragment.onRefresh();
                    return;
                }
                if (!isUserTabSelected() && groupVideosFragment != null) {
                    groupVideosFragment.onRefresh();
                    return;
                }
                break;
            case "ok.android.api.service.action.UPLOAD_AVATAR":
                initLoader();
                break;
        }
    }

    @Override
    protected void markSubscribed() {
        super.markSubscribed();
        SubscriptionStats.logSubscribeUser(getProfileUserId());
        // Keeps the cached flag in step with the button, so the next `onSubscribeAction` toggles
        // the other way.
        profileData.channel.channel.subscribed = true;
    }

    @Override
    protected void markUnsubscribed() {
        super.markUnsubscribed();
        SubscriptionStats.logUnsubscribeUser(getProfileUserId());
        profileData.channel.channel.subscribed = false;
    }

    @Override
    protected void onLayoutReady() {
        // Without an avatar, the header falls back to a plain grey background.
        String url = getAvatarUrl();
        if (TextUtils.isEmpty(url)) {
            setBlurredBackground((Bitmap) null);
            return;
        }
        Context context = getApplicationContext();
        // The avatar is cropped to an eighth of the toolbar size before blurring with radius 25.
        // For example, a 1080×600 toolbar gives a 135×75 bitmap, which is stretched back as the
        // background.
        int width = collapsingToolbar.getWidth() / 8;
        int height = collapsingToolbar.getHeight() / 8;
        BlurTransformation bb = new BlurTransformation(context, 25);
        CropTransformation mapping = new CropTransformation(width, height);
        com.bumptech.glide.Glide.with(this)
                .asBitmap()
                .load(url)
                .transform(mapping, bb)
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                        setBlurredBackground(resource);
                    }
                });
    }

    private void setBlurredBackground(Bitmap bitmap) {
        Drawable background = this.collapsingToolbar.getBackground();
        // Fades from the image the previous crossfade ended on, or from nothing the first time, to
        // the new bitmap or a grey colour.
        Drawable from = (background instanceof CrossfadeDrawable) ? ((CrossfadeDrawable) background).getTarget() : null;
        Drawable to = (bitmap == null) ? new ColorDrawable(getResources().getColor(R.color.gray_33)) : new BitmapDrawable(getResources(), bitmap);
        CrossfadeDrawable drawable = new CrossfadeDrawable(to, from,
                pixels -> onDrawableReady(pixels), 160);
        this.collapsingToolbar.setBackground(drawable);
    }

    private String getAvatarUrl() {
        String url = null;
        // Returns null while the adapter is empty, which makes `onLayoutReady` use the grey
        // background.
        if (groupAdapter.getCount() > 0) {
            int currentPosition = userPager.getCurrentItem();
            url = groupAdapter.getChannel(currentPosition).getAvatarUrl();
        }
        return url;
    }

    private static void onDrawableReady(Drawable drawable) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The background is rebuilt only after the next layout pass, once the toolbar has its new
        // size. `onGlobalLayout` removes the listener so this runs once.
        collapsingToolbar.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        collapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        onLayoutReady();
    }

    private String getCurrentGroupId() {
        String id = null;
        // A group id is returned only when there are at least two channels and the selected page
        // is a group; on the user page it is null.
        if (groupAdapter.getCount() > 1) {
            int position = userPager.getCurrentItem();
            ChannelPagerAdapter.Channel data = groupAdapter.getChannel(position);
            if (data != null && data.group != null) {
                id = data.id;
            }
        }
        return id;
    }

    @Override
    protected void openProfile() {
        // A group page opens the group's web page. Otherwise the user's profile URL is opened, if
        // it is known.
        String id = getCurrentGroupId();
        if (id != null) {
            ShareUtils.openUrl(this, buildGroupUrl(id));
        } else if (profileData != null && profileData.user != null && !TextUtils.isEmpty(profileData.user.profileUrl)) {
            ShareUtils.openUrl(this, profileData.user.profileUrl);
        }
    }

    @Override
    protected void shareProfile() {
        // Same choice as `openProfile`: a group page shares the group, and any other page shares
        // the user's profile URL.
        if (groupAdapter.getCount() > 1) {
            int position = userPager.getCurrentItem();
            ChannelPagerAdapter.Channel data = groupAdapter.getChannel(position);
            if (data != null && data.group != null) {
                ShareUtils.shareProfile(this, buildGroupUrl(data.id));
                return;
            }
        }
        if (profileData != null && profileData.user != null && !TextUtils.isEmpty(profileData.user.profileUrl)) {
            ShareUtils.shareProfile(this, profileData.user.profileUrl);
        }
    }

    private static String buildGroupUrl(String channelId) {
        return "http://ok.ru/group/" + channelId;
    }

    @Override
    protected void onSubscribeAction() {
        // Nothing happens until the profile has loaded. A signed-out viewer is sent to sign in
        // instead of subscribing.
        if (profileData == null) {
            return;
        }
        if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
            SessionLauncher.startSessionCreate(this, true);
        } else if (userInfo != null) {
            LikeActionManager likeActionManager = LikeActionManager.getInstance();
            // The UI and the cached subscribed flag are switched right away, through markUnsubscribed
            // and markSubscribed.
            if (userInfo.subscribed) {
                likeActionManager.unsubscribeUser(getProfileUserId());
                markUnsubscribed();
            } else {
                likeActionManager.subscribeUser(getProfileUserId());
                markSubscribed();
            }
        }
    }

    private void uploadAvatar(String groupId, Uri selectedImage) {
        DebugLog.debug("uploadAvatar");
        Context appl = getApplicationContext();
        // The notification target reopens this screen for the signed-in user, reordered to the
        // front. `FLAG_IMMUTABLE` is added only from API 23, where it exists.
        Intent intent = new Intent(appl, UserProfileActivity.class);
        intent.putExtra("user_id", AccountUtils.getUserId(getApplicationContext()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(appl, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(appl, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // A null `groupId` uploads the user's own avatar; the outcome returns through
        // `resultReceiver` to `onRequestOk`.
        UploadService.startUpload(appl, selectedImage, groupId, resultReceiver, pendingIntent);
    }

    // A movies page changed its list (edit or delete); the other page of that owner is refreshed
    // when next selected.
    public void onMoviesChanged(androidx.fragment.app.Fragment fragment) {
        trackFragmentType(fragment);
    }

    /**
     * Same marking as `onMoviesChanged`.
     */
    public void registerFragment(androidx.fragment.app.Fragment fragment) {
        trackFragmentType(fragment);
    }

    // Remembers which page gets refreshed the next time it is selected.
    public void trackFragmentType(androidx.fragment.app.Fragment fragment) {
        // Each fragment marks the sibling tab of the same owner. For example, an
        // `UploadedMoviesFragment` marks `GroupStreamsFragment`, so the group streams tab
        // refreshes when next selected. Other fragment types leave the mark unchanged.
        if (fragment instanceof UserMoviesFragment) {
            lastPageType = PageType.UserVideosFragment;
        } else if (fragment instanceof UserUploadedVideosFragment) {
            lastPageType = PageType.UserStreamsFragment;
        } else if (fragment instanceof GroupMoviesFragment) {
            lastPageType = PageType.GroupVideosFragment;
        } else if (fragment instanceof UploadedMoviesFragment) {
            lastPageType = PageType.GroupStreamsFragment;
        }
    }
}
