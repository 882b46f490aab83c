/*
 * Plays videos in one of two modes, chosen from the launch intent: a vertical ViewPager2 feed of
 * stream pages built from an id list plus a map of background tags, or a single StreamFragment in
 * a plain container. In feed mode, PageChangeListener releases the page being left and loads the
 * page arrived at. Near the end of the list it restarts a loader, and onLoadFinished drops
 * already-known ids and appends the rest to the adapter; a result with nothing new schedules a
 * retry through ActivityHandler. The handler also turns swiping back on shortly after onStart, and
 * onStop clears its queue while remembering a pending retry. Builder writes the extras that
 * onCreate reads, and the activity also routes the camera and overlay mini-player permission
 * flows.
 */
package ru.ok.streamer.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ok.android.api.channels.NewUniqueStreamsLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;
import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.DisplayUtils;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.joke.JokeInfoDialog;
import ru.ok.streamer.ui.joke.JokeOverlay;
import ru.ok.streamer.ui.main.BaseActivity;
import ru.ok.streamer.ui.permission.CameraPermissionFragment;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.window.OverlayUtils;

public final class PlayerActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<ListResult<Video>>, CameraPermissionFragment.CameraAccessListener {
    private ViewPager2 viewPager;
    /**
     * Background tags keyed by video id; backgroundIds gives the page order, and onLoadFinished
     * grows both with newly loaded videos.
     */
    private HashMap<String, MovieTag> backgrounds;
    private ArrayList<String> backgroundIds;
    private PlayerPagerAdapter pagerAdapter;
    /**
     * Request code shared by the overlay request in showMiniPlayer, onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int MINI_PLAYER_PERMISSION = 10004;
    /**
     * Kept with miniPlayerPosition so the overlay player can still be started once the permission
     * answer arrives.
     */
    private Stream miniPlayerVideo;
    // place where player was started
    String getLogPlace() {
        return getIntent().getStringExtra("log_place");
    }
    /**
     * Remembered so openCamera can run again after permission request 101 is answered.
     */
    private Stream pendingCameraVideo;

    private ActivityHandler messageHandler;
    /**
     * First page shown; PageChangeListener starts its lastPage from it and uses it to detect the
     * first swipe.
     */
    private int startPosition;
    private long miniPlayerPosition = 0;
    public static final Set<String> openedMovieIds = new HashSet<>();
    /**
     * Receives the exceptions reported by getCurrentPlayerState and getPlayerStateOf.
     */
    private final LogSink utilsHelper = new CrashlyticsLogSink();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_player);
        ViewStub container = (ViewStub) findViewById(R.id.container_stub);
        final Intent intent = getIntent();
        // Feed mode needs both extras; if either is absent the single-video layout is used
        // instead.
        if (intent.getExtras().containsKey("EXTRA_BACKGROUNDS") && intent.getExtras().containsKey("EXTRA_BACKGROUNDS_LIST")) {
            this.backgrounds = (HashMap<String, MovieTag>) intent.getSerializableExtra("EXTRA_BACKGROUNDS");
            this.backgroundIds = intent.getStringArrayListExtra("EXTRA_BACKGROUNDS_LIST");
            container.setLayoutResource(R.layout.vertival_view_pager);
            View inflated = container.inflate();
            this.viewPager = inflated.findViewById(R.id.view_pager);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                viewPager.setEnabled(false);
            }

            // selectedPosition is still -1 during creation, so this reads extra_movie_position,
            // which defaults to -1.
            startPosition = getStartPosition();
            setResult(Activity.RESULT_OK);
            this.pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(), getLifecycle());
            pagerAdapter.addTabs(backgroundIds, backgrounds);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            // The jump happens before the callback is registered, so PageChangeListener never sees
            // it as a swipe.
            viewPager.setCurrentItem(startPosition, false);
            viewPager.registerOnPageChangeCallback(new PageChangeListener());
            viewPager.setPageTransformer((v, p)-> fadePage(v, p));
            // The handler exists only in feed mode, which is why onStart and onStop check
            // viewPager before using it.
            this.messageHandler = new ActivityHandler(this);
        } else {
            setResult(Activity.RESULT_OK);
            String videoId = intent.getExtras().getString("EXTRA_MOVIE_ID");
            MovieTag background = intent.getExtras().getParcelable("EXTRA_MOVIE_BACKGROUND_DATA");
            container.setLayoutResource(R.layout.frame_layout);
            container.inflate();
            long inputPos = getInputPosition();
            // Without a movie id the container stays empty.
            if (videoId != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    StreamFragment.newInstance(videoId, inputPos, background, getLogPlace(), -1, 0)).commit();
            }
        }
    }

    // This transformation makes transitioning alpha modding between pages
    // the old page fades out while the new page fades in
    private static void fadePage(View view, float p) {
        // Alpha falls linearly with distance from the centre: p = 0.25 gives 0.75, p = -0.25 gives
        // 0.75, and p at or beyond ±1 leaves 0.
        float a = 0;
        if (0.f <= p && p <= 1f) {
            a = 1f - p;
        } else if (-1f < p && p < 0.f) {
            a = 1f + p;
        }
        view.setAlpha(a);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (viewPager != null) {
            // A retry that onStop interrupted is queued again, 500 ms after the restart.
            if (resumeLoadPending) {
                messageHandler.sendEmptyMessageDelayed(MSG_INIT_LOAD, MILLIS_IN_SECOND / 2);
                resumeLoadPending = false;
            }
            // Swiping stays off until MSG_ALLOW_SCROLL arrives 200 ms later; that message also
            // raises the offscreen limit.
            viewPager.setUserInputEnabled(false);
            messageHandler.sendEmptyMessageDelayed(MSG_ALLOW_SCROLL, MILLIS_IN_SECOND / 5);
        }
        // Returning to the foreground stops the overlay mini-player, unless this activity is
        // finishing.
        if (!isFinishing()) {
            OverlayUtils.stopPlayer(getApplicationContext());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (viewPager != null) {
            // Checked before removeCallbacksAndMessages empties the queue, otherwise the pending
            // retry would be lost.
            if (messageHandler.hasMessages(MSG_INIT_LOAD)) {
                resumeLoadPending = true;
            }
            messageHandler.removeCallbacksAndMessages(null);
            // Drops the limit of 5 set by MSG_ALLOW_SCROLL while the activity is not visible.
            viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        }
    }

    public int getStartPosition() {
        // Once any page has been selected, selectedPosition (0 or more) takes priority over the
        // intent extra.
        return selectedPosition < 0 ? getIntent().getIntExtra("extra_movie_position", -1) : selectedPosition;
    }

    // initial playback position
    public long getInputPosition() {
        return getIntent().getLongExtra("EXTRA_INPUT_POSITION", 0);
    }

    private void initLoader() {
        // restartLoader replaces any earlier loader with this id, so each call starts a fresh
        // fetch through onCreateLoader.
        getSupportLoaderManager().restartLoader(NEW_STREAMS_LOADER_ID, null, this);
    }

    private void selectPage(int position) {
        // The page's fragment may not exist yet; selectedPosition is updated either way.
        StreamFragment fragment = getFragmentAt(position);
        if (fragment != null) {
            fragment.loadVideo();
        }
        selectedPosition = position;
    }

    private void unselectPage(int position) {
        if (position >= 0) {
            StreamFragment fragment = getFragmentAt(position);
            if (fragment != null) {
                fragment.releaseResources();
            }
        }
    }

    private static final int NEW_STREAMS_LOADER_ID = 10;
    private int selectedPosition = -1;

    @Override
    public Loader<ListResult<Video>> onCreateLoader(int id, Bundle args) {
        // Clearing the flag stops near-end swipes from starting another load until onLoadFinished
        // appends new ids.
        canLoadMore = false;
        return new NewUniqueStreamsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ListResult<Video>> loader,
                  ListResult<Video> data) {
        final List<Video> uniqueVideos = data.getValue();
        if (uniqueVideos != null && uniqueVideos.size() != 0) {
            List<String> newBackgroundIds = new ArrayList<>();
            HashMap<String, MovieTag> newBackgrounds = new HashMap<>();
            // Each loaded id is compared with every known id. For example, known [a, b, c] and
            // loaded [b, d] yield newBackgroundIds [d].
            for (Video v : uniqueVideos) {
                boolean unique = true;
                for (String id : backgroundIds) {
                    if (v.id.equals(id)) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    newBackgroundIds.add(v.id);
                    newBackgrounds.put(v.id, v.getBackground(DisplayUtils.getBackgroundSize(getApplicationContext())));
                }
            }
            if (newBackgroundIds.size() > 0) {
                // Clears a pending retry; the scroll unlock stays queued (cleared, swiping stayed off for good).
                messageHandler.removeMessages(MSG_INIT_LOAD);
                backgroundIds.addAll(newBackgroundIds);
                backgrounds.putAll(newBackgrounds);
                // The adapter receives only the new ids and tags, on a later pass of the pager's
                // message queue.
                viewPager.post(() -> cacheBackgrounds(newBackgroundIds, newBackgrounds));
                // The flag is restored only here. When nothing new arrives it stays false, and
                // only the delayed MSG_INIT_LOAD retry, which calls initLoader without checking
                // the flag, fetches again.
                canLoadMore = true;
            } else {
                messageHandler.sendEmptyMessageDelayed(MSG_INIT_LOAD, DELAY_BEFORE_RESTART_FEED_MILLIS);
            }
        } else {
            // A null or empty result is logged and retried after the same 1000 ms delay as a
            // result with no new ids.
            OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "app_error", "param");
            messageHandler.sendEmptyMessageDelayed(MSG_INIT_LOAD, DELAY_BEFORE_RESTART_FEED_MILLIS);
        }
    }

    private void cacheBackgrounds(List<String> newBackgroundIds, HashMap<String, MovieTag> newBackgrounds) {
        pagerAdapter.addTabs(newBackgroundIds, newBackgrounds);
    }

    @Override
    public void onLoaderReset(Loader<ListResult<Video>> loader) {

    }

    private static final int MSG_INIT_LOAD = 1;
    private static final int MSG_ALLOW_SCROLL = 2;
    /**
     * Used as 1000 / 2 = 500 ms for the resumed retry and 1000 / 5 = 200 ms for the scroll unlock.
     */
    private static final int MILLIS_IN_SECOND = 1000;
    private static final int DELAY_BEFORE_RESTART_FEED_MILLIS = 1000;

    /**
     * Builds the intent in one of two shapes: the feed extras when both a list and a map are
     * given, otherwise single-movie extras.
     */
    public static class Builder {
        private final String movieId;
        private MovieTag movieBackground;
        // place where player was started
        final String logPlace;
        /**
         * -1 makes onCreate's getStartPosition fall back to -1 unless setBackgrounds supplies a
         * value.
         */
        private int startPosition = -1;
        // initial playback position
        private long inputPosition = 0;
        // open keyboard with this player
        private boolean openKeyboard = false;

        private List<String> backgroundList;
        private HashMap<String, MovieTag> backgroundMap;

        public Builder(String movieId, String logPlace) {
            this.movieId = movieId;
            this.logPlace = logPlace;
        }

        public Builder setMovieBackground(MovieTag movieBackground) {
            this.movieBackground = movieBackground;
            return this;
        }

        public Builder setBackgrounds(List<String> backgroundList, HashMap<String, MovieTag> backgroundMap, int startPosition) {
            this.backgroundList = backgroundList;
            this.backgroundMap = backgroundMap;
            this.startPosition = startPosition;
            return this;
        }

        public Builder setInputPosition(long inputPosition) {
            this.inputPosition = inputPosition;
            return this;
        }

        public Builder enableKeyboard() {
            openKeyboard = true;
            return this;
        }

        public void start(Context context) {
            Intent intent = buildIntent(context);
            // The new-task flag lets start be called with a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        private Intent buildIntent(Context context) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("log_place", logPlace);
            intent.putExtra("extra_OPEN_KEYBOARD", openKeyboard);
            // Both values must be non-null, matching the two-key check in onCreate.
            if (backgroundList != null && backgroundMap != null) {
                intent.putExtra("EXTRA_BACKGROUNDS", backgroundMap);
                // Copied into an ArrayList, the type that getStringArrayListExtra reads back.
                intent.putExtra("EXTRA_BACKGROUNDS_LIST", new ArrayList<>(backgroundList));
                intent.putExtra("extra_movie_position", startPosition);
            } else {
                intent.putExtra("EXTRA_MOVIE_ID", movieId);
                // The cast selects the Parcelable overload, matching getParcelable in onCreate.
                intent.putExtra("EXTRA_MOVIE_BACKGROUND_DATA", (Parcelable) movieBackground);
                intent.putExtra("EXTRA_INPUT_POSITION", inputPosition);
            }
            return intent;
        }

        public void startForResult(Activity activity, int requestCode) {
            // onCreate always sets RESULT_OK, so the caller gets that result unless something
            // later changes it.
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the current page's player reports playing; in single mode the
        // fragment in R.id.container is checked instead.
        if (pagerAdapter != null){
            int position = viewPager.getCurrentItem();
            StreamFragment streamFragment = findFragmentAt(position);
            if (streamFragment != null) {
                boolean isMini = streamFragment.isPlayerPlaying();
                if (isMini) return;
            }
        } else {
            Fragment container = getSupportFragmentManager().findFragmentById(R.id.container);
            if (container instanceof StreamFragment) {
                StreamFragment streamFragment = (StreamFragment) container;
                if (streamFragment.isPlayerPlaying()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    private boolean canLoadMore = true;
    private boolean resumeLoadPending = false; // should resume loading

    private StreamFragment findFragmentAt(int position) {
        StreamFragment streamFragment = null;
        final FragmentManager sfm = getSupportFragmentManager();
        for (Fragment fragment : sfm.getFragments()) {
            if (fragment instanceof StreamFragment) {
                // Pages are matched by their "video-pos" argument; the first match wins, and null
                // is returned when none matches.
                int pos = fragment.getArguments().getInt("video-pos");
                if (pos == position) {
                    streamFragment = (StreamFragment) fragment;
                    break;
                }
            }
        }
        return streamFragment;
    }

    public StreamFragment getFragmentAt(int position) {
        return findFragmentAt(position);
    }

    public int getCurrentPage() {
        // -1 in single mode, where there is no pager.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    public PlayerDataManager getCurrentPlayerState() {
        if (pagerAdapter == null) {
            Fragment container = getSupportFragmentManager().findFragmentById(R.id.container);
            return getPlayerStateOf(container);
        }
        // fragments.get(position) looks the page up by key, so it finds the page only while the
        // adapter's item id for a page equals its position.
        int position = getCurrentPage();
        androidx.collection.LongSparseArray fragments = null;
        // the adapter keeps its fragments in a private field, read it via reflection
        try {
            // mFragments is a private field of FragmentStateAdapter, so a missing field or denied
            // access is logged and null is returned.
            Field fragmentArray = androidx.viewpager2.adapter.FragmentStateAdapter.class.getDeclaredField("mFragments");
            fragmentArray.setAccessible(true);
            fragments = (androidx.collection.LongSparseArray) fragmentArray.get(pagerAdapter);
        } catch (NoSuchFieldException e) {
            utilsHelper.logException(e);
            return null;
        } catch (IllegalAccessException e) {
            utilsHelper.logException(e);
            return null;
        }
        if (position >= fragments.size()) {
            utilsHelper.logException(new Exception());
        }
        final Fragment fragment = (Fragment) fragments.get(position);
        return getPlayerStateOf(fragment);
    }

    private PlayerDataManager getPlayerStateOf(Fragment container) {
        // null is returned for a missing fragment, a fragment that is not a StreamFragment, or a
        // fragment with no player; otherwise the result is the player's getVideoSource.
        if (container == null) {
            utilsHelper.logException(new Exception());
            return null;
        }
        if (!(container instanceof StreamFragment)) {
            utilsHelper.logException(new Exception());
            return null;
        }
        StreamFragment streamFragment = (StreamFragment) container;
        PlayerParams player = streamFragment.getPlayer();
        return player != null ? player.getVideoSource() : null;
    }

    /**
     * A weak reference keeps delayed messages from holding the activity; onStop also removes every
     * queued message.
     */
    protected static class ActivityHandler extends Handler {
        private WeakReference<PlayerActivity> activityRef;

        ActivityHandler(PlayerActivity feedActivity) {
            this.activityRef = new WeakReference<>(feedActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INIT_LOAD) {
                activityRef.get().initLoader();
            } else if (msg.what == MSG_ALLOW_SCROLL) {
                // Keeps up to five pages on each side alive, then rebinds the adapter before
                // swiping is enabled.
                activityRef.get().viewPager.setOffscreenPageLimit(5);
                activityRef.get().pagerAdapter.notifyDataSetChanged();
                activityRef.get().viewPager.setUserInputEnabled(true);
            }
        }
    }

    private class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        /**
         * Initialised when onCreate constructs the callback, which happens after startPosition is
         * assigned.
         */
        private int lastPage = startPosition;
        private boolean userScrolling = false;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // onPageScrolled reports the page at or before the visible offset. A page one ahead,
            // or a fully settled page one behind (zero pixel offset), counts as a swipe onto that
            // page. When the reported page is two behind, the view is already past lastPage - 1,
            // so that page is selected instead. Either way userScrolling is set first so that
            // onPageSelected acts.
            if (position == lastPage + 1 || positionOffsetPixels == 0 && position == lastPage - 1) {
                userScrolling = true;
                onPageSelected(position);
            } else if (position == lastPage - 2) {
                userScrolling = true;
                onPageSelected(position + 1);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position != lastPage) {
                // The keyboard is hidden on any page change, including changes that were not
                // counted as user swipes.
                KeyboardUtils.hideKeyboard(PlayerActivity.this);
            }
            // Only changes flagged by onPageScrolled release the old page and load the new one;
            // any other call just resets the flag.
            if (userScrolling && position != lastPage) {
                // The first swipe away from the starting page records the swipe hint as seen.
                if (lastPage == startPosition) {
                    VideoControlsView.setHintSeen("first_swipe_up_down", PlayerActivity.this);
                }
                unselectPage(lastPage);
                selectPage(position);
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR,
                    position > lastPage ? ClickStats.ClickParam.swipe_next : ClickStats.ClickParam.swipe_prev,
                    VideoSource.player);
                lastPage = position;
                // More items are requested once position reaches pagerAdapter.getItemCount() - 3, and only
                // while canLoadMore is true. onCreateLoader clears that flag, so only one load
                // runs at a time.
                if (position >= pagerAdapter.getItemCount() - 3 && canLoadMore) {
                    initLoader();
                }
                userScrolling = false;
            } else {
                userScrolling = false;
            }
        }
    }

    public void showMiniPlayer(Stream video, long position) {
        this.miniPlayerVideo = video;
        this.miniPlayerPosition = position;
        // A true result means the overlay started, so the activity logs and closes. Otherwise the
        // permission screen is open, and the saved video and position are used when it answers.
        if (OverlayUtils.startOrRequestPermission(this, video, position, MINI_PLAYER_PERMISSION)) {
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.show_mini_player, VideoSource.player);
            finish();
        }
    }

    public void openCamera(Stream video) {
        pendingCameraVideo = video;

        // Without permissions the video stays in pendingCameraVideo, and permission result 101
        // calls this method again.
        if (!PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
            ensureCameraPermission();
            return;
        }

        Intent intent = CameraCaptureActivity.createIntent(getApplicationContext(), null);
        intent.putExtra("extra-video", video);
        startActivity(intent);
    }

    private void ensureCameraPermission() {
        // A rationale dialog is shown first when the platform asks for one; otherwise permissions
        // are requested directly. onPermissionGranted is also the dialog's callback.
        if (PermissionUtils.shouldShowCameraOrMicRationale(this)) {
            showPermissionsDialog();
        } else {
            onPermissionGranted();
        }
    }

    @Override
    public void onPermissionGranted() {
        // 101 is the request code that onRequestPermissionsResult matches to resume the camera.
        PermissionUtils.requestCameraAndMic(this, 101);
    }

    private void showPermissionsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Any earlier dialog with the same tag is removed, so only one permission dialog is shown
        // at a time.
        Fragment prev = fm.findFragmentByTag("dialog_permissions");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        transaction.add(CameraPermissionFragment.newInstance(), "dialog_permissions");
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101:
                // The camera reopens only when every required permission is held; after a denial
                // pendingCameraVideo stays set.
                if (pendingCameraVideo != null
                    && PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
                    openCamera(pendingCameraVideo);
                }
                break;
            case MINI_PLAYER_PERMISSION:
                // Overlay permission is checked directly rather than through grantResults, because
                // onActivityResult forwards empty arrays here.
                if (OverlayUtils.canDrawOverlays(getApplicationContext())) {
                    if (miniPlayerVideo != null) {
                        OverlayUtils.startPlayer(this, miniPlayerVideo, miniPlayerPosition);
                        finish();
                    }
                } else {
                    Toast.makeText(this, R.string.error_permission_player, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay permission screen (OverlayUtils) answers here, not as a permission request.
        if (requestCode == MINI_PLAYER_PERMISSION) {
            onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the JokeOverlay checks decide whether anything is shown.
        scheduleJokeDialog();
    }

    private void scheduleJokeDialog() {
        final View decorView = getWindow().getDecorView();
        if(decorView == null) {
            return;
        }
        // Posted so it runs after the decor view has had a chance to attach. By then the activity
        // may be finishing or the view detached, hence the checks inside.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                if(isFinishing() || !ViewCompat.isAttachedToWindow(decorView)) {
                    return;
                }
                if(JokeOverlay.shouldShowJoke(decorView.getContext())) {
                    JokeOverlay overlay = new JokeOverlay(decorView.getContext(), decorView);
                    overlay.setListener(new JokeOverlay.OnJokeFinishedListener() {
                        @Override
                        public void onFinished() {
                            // When the overlay finishes, the info dialog is shown and the joke is
                            // recorded as shown.
                            JokeInfoDialog.newInstance().show(getSupportFragmentManager(), "joke");
                            JokeOverlay.markJokeShownThisYear(PlayerActivity.this);
                        }
                    });
                    if(!isFinishing()) {
                        overlay.show();
                    }
                }
            }
        });
    }

}
