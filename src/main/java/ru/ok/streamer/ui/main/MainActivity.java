/*
 * Hosts the signed-in home screen and routes each way into it. Static factories build intents
 * whose extras (tab name, video id) and data Uri are read by handleIntent, on first create and
 * again in onNewIntent. The Uri goes to the DeepLinkDispatcher, which answers through the Listener
 * methods here. Tabs are fragments swapped into R.id.main_content by showTab and tagged with their
 * tab name, and that tag is how the current tab is recognised. The bar, the drawer and live links
 * go live through startStream, which gathers camera and microphone permissions before opening the
 * camera with the promo kept by setPromo or openCreate. The feedback count reaches the tab badge
 * through a counter listener that is registered only between onStart and onStop.
 */
package ru.ok.streamer.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ok.android.counters.CounterManager;
import ok.android.counters.CounterType;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.deeplink.DeepLinkDispatcher;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.permission.CameraPermissionFragment;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.channels.ChannelCategoriesFragment;
import ru.ok.streamer.ui.feedback.FeedbackFragment;
import ru.ok.streamer.ui.feeds.FeedFragment;
import ru.ok.streamer.ui.movies.MapActivity;
import ru.ok.streamer.ui.movies.TopMoviesFragment2;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoBuilder;
import ru.ok.streamer.ui.movies.promo.question.PromoQuestionActivity;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.search.SearchActivity;
import ru.ok.video.source.VideoSource;
import ui.badge.BadgeView;

/**
 * The signed-in home: tabs (top, feed, channels, feedback) above a bottom bar, the go-live button,
 * and the router for links and push intents. Lists pad their bottom by
 * R.dimen.bottom_bar_full_height so their last rows scroll out from under the bar.
 */
public class MainActivity extends BaseActivity implements DeepLinkDispatcher.Listener,
        CounterManager.CounterListener, CameraPermissionFragment.CameraAccessListener {

    /**
     * Extra naming the tab to show; createFeedbacksIntent sets it and handleIntent reads it.
     */
    private static final String EXTRA_TAB = "main_tab";
    /**
     * Extra with a video id; handleIntent opens the player over the home for it.
     */
    private static final String EXTRA_VIDEO_ID = "main_video_id";
    /**
     * Request code for the system camera and microphone prompt; onRequestPermissionsResult acts
     * only on this code.
     */
    private static final int REQUEST_CAMERA = 101;

    /**
     * Tab names double as fragment tags, so showTab can tell which tab is showing from the current
     * fragment's tag.
     */
    private static final String TAB_TOP = "top";
    private static final String TAB_FEED = "feed";
    private static final String TAB_CHANNELS = "channels";
    private static final String TAB_FEEDBACK = "feedback";

    /**
     * Parses link Uris and answers through this activity's Listener methods.
     */
    private final DeepLinkDispatcher deepLinks = new DeepLinkDispatcher(this);

    /**
     * Wraps the feedback tab's label and is updated from CounterType.Feedback changes.
     */
    private TextBadge feedbackBadge;
    private TextView promoDrawer;
    /**
     * Promo that the next stream from startStream goes live for; null means a plain stream.
     */
    private Promo promo;

    /**
     * Same as createIntent with extras and data, plus the given action, and started at once from
     * the context.
     */
    public static void start(Context context, Bundle extras, Uri data, String action) {
        context.startActivity(createIntent(context, extras, data).setAction(action));
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static Intent createIntent(Context context, Bundle extras, Uri data) {
        Intent intent = createIntent(context);
        // Null extras are skipped, but the data Uri is set even when it is null.
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setData(data);
        return intent;
    }

    /**
     * For a notification: brings the existing home to front and routes the link there.
     */
    public static Intent createDeepLinkIntent(Context context, Bundle extras, Uri data) {
        return createIntent(context, extras, data)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Opens the home and, over it, the player for the given video.
     */
    public static Intent createVideoIntent(Context context, String videoId) {
        // The video id is read in handleIntent; with CLEAR_TOP and SINGLE_TOP an existing home
        // receives it in onNewIntent instead of a second home being created.
        return createIntent(context)
                .putExtra(EXTRA_VIDEO_ID, videoId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static Intent createFeedbacksIntent(Context context) {
        // Opens on the feedback tab because handleIntent passes TAB_FEEDBACK to showTab.
        return createIntent(context)
                .putExtra(EXTRA_TAB, TAB_FEEDBACK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            // Signed out: BaseActivity has already sent the link to StartActivity.
            return;
        }
        setContentView(R.layout.activity_main);
        promoDrawer = findViewById(R.id.promo_drawer);
        // The promo drawer and the live tab both start a stream with whatever promo is set at that
        // moment.
        promoDrawer.setOnClickListener(v -> startStream());
        feedbackBadge = new TextBadge(findViewById(R.id.feedback_badge));
        // Applied before any count arrives: the stored count is 0, so the badge starts hidden.
        feedbackBadge.setHideWhenZero(true);
        findViewById(R.id.tab_top).setOnClickListener(v -> showTab(TAB_TOP));
        findViewById(R.id.tab_feed).setOnClickListener(v -> showTab(TAB_FEED));
        findViewById(R.id.tab_channels).setOnClickListener(v -> showTab(TAB_CHANNELS));
        findViewById(R.id.tab_feedback).setOnClickListener(v -> showTab(TAB_FEEDBACK));
        findViewById(R.id.tab_live).setOnClickListener(v -> startStream());
        // The profile tab opens the signed-in user's own profile.
        findViewById(R.id.tab_profile).setOnClickListener(v -> UserProfileActivity.start(this,
                AccountUtils.getCurrentUserId(this), null, false));
        findViewById(R.id.tab_search).setOnClickListener(v -> SearchActivity.start(this));
        // Only on a fresh start: after recreation the fragment manager restores the shown tab, and
        // re-running handleIntent on the same intent would replay its player launch or deep link.
        if (savedInstanceState == null) {
            showTab(TAB_TOP);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent before routing it.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Tab, video and link are handled in that order, so a player or linked screen opens over
        // the tab that was just chosen.
        String tab = intent.getStringExtra(EXTRA_TAB);
        if (tab != null) {
            showTab(tab);
        }
        String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
        if (videoId != null) {
            // Opened over the home and tagged with the VideoSource.handleIntent name.
            new PlayerActivity.Builder(videoId, VideoSource.handleIntent.name()).start(this);
        }
        Uri data = intent.getData();
        if (data != null) {
            // The dispatcher answers through the Listener methods below.
            deepLinks.dispatch(this, data);
        }
    }

    private void showTab(String tab) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.main_content);
        // Tapping the tab that is already shown does nothing, so its fragment is kept rather than
        // rebuilt.
        if (current != null && tab.equals(current.getTag())) {
            return;
        }
        // The tab name becomes the fragment tag that the check above compares against. An unknown
        // name still gets the top list from createTab, but it keeps its own tag and no tab button
        // is then selected.
        fm.beginTransaction().replace(R.id.main_content, createTab(tab), tab).commit();
        findViewById(R.id.tab_top).setSelected(TAB_TOP.equals(tab));
        findViewById(R.id.tab_feed).setSelected(TAB_FEED.equals(tab));
        findViewById(R.id.tab_channels).setSelected(TAB_CHANNELS.equals(tab));
        findViewById(R.id.tab_feedback).setSelected(TAB_FEEDBACK.equals(tab));
    }

    private static Fragment createTab(String tab) {
        // Any name other than the three below, TAB_TOP included, yields the top movies list.
        switch (tab) {
            case TAB_FEED:
                return FeedFragment.newInstance();
            case TAB_CHANNELS:
                return ChannelCategoriesFragment.newInstance();
            case TAB_FEEDBACK:
                return FeedbackFragment.newInstance();
            default:
                return TopMoviesFragment2.newInstance();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the home is visible; onStop removes it, so badge updates stop
        // while the home is hidden.
        CounterManager.getInstance().addListener(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CounterManager.getInstance().removeListener(this);
    }

    @Override
    public void onCounterChanged(CounterType counterType, int value, int previous, long timestamp) {
        // Other counter types are ignored, and the badge hides itself when the new value is 0.
        if (counterType == CounterType.Feedback) {
            feedbackBadge.setBadgeNumber(value);
        }
    }

    /**
     * Exposes the feedback tab's badge through the BadgeView interface.
     */
    public BadgeView getFeedbackBadge() {
        return feedbackBadge;
    }

    /**
     * A promo banner was chosen: the next stream started from here goes live for it.
     */
    public void setPromo(Promo promo) {
        this.promo = promo;
        // promo.tag fills the go-live string, for example the hashtag from openCreate.
        promoDrawer.setText(getString(R.string.main_promo_go_live, promo.tag));
        // Cancels a fade-out still running from clearPromoData, so the drawer stays shown.
        promoDrawer.clearAnimation();
        promoDrawer.setVisibility(View.VISIBLE);
    }

    /**
     * Forgets the chosen promo; its drawer fades out.
     */
    public void clearPromoData() {
        promo = null;
        // There is nothing to fade when the drawer is not visible; promo is cleared either way.
        if (promoDrawer.getVisibility() == View.VISIBLE) {
            Animation hide = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            hide.setAnimationListener(new HideOnAnimationEndListener(this, promoDrawer));
            promoDrawer.startAnimation(hide);
        }
    }

    /**
     * The camera screen closes at once without camera and microphone: they are asked for first (an explanation
     * comes before the system's prompt where one is due), and a grant goes on to the camera.
     */
    private void startStream() {
        // When no rationale is due, onPermissionGranted is called directly, and it only asks the
        // system prompt. On this pass the camera is not started either way.
        if (!PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
            if (PermissionUtils.shouldShowCameraOrMicRationale(this)) {
                CameraPermissionFragment.newInstance().show(getSupportFragmentManager(), "dialog_permissions");
            } else {
                onPermissionGranted();
            }
            return;
        }
        // With the permissions held, the camera opens with the current promo, which may be null.
        startActivity(CameraCaptureActivity.createIntent(this, promo));
    }

    @Override
    public void onPermissionGranted() {
        // Reached from the rationale dialog or straight from startStream; the answer arrives in
        // onRequestPermissionsResult.
        PermissionUtils.requestCameraAndMic(this, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permissions themselves rather than grantResults. If both are granted,
        // startStream runs again and now passes its check; a denial leaves the home as it is.
        if (requestCode == REQUEST_CAMERA && PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
            startStream();
        }
    }

    @Override
    public void startStream(Context context, Uri uri) {
        // A live link goes through the same permission path as the live tab.
        startStream();
    }

    @Override
    public void openVideo(Context context, Uri uri, String vid) {
        // Opens the player from the dispatcher's context, tagged as coming from a deep link.
        new PlayerActivity.Builder(vid, VideoSource.deepLink.name()).start(context);
    }

    @Override
    public void openGroup(Context context, Uri uri, String groupId) {
        GroupProfileActivity.open(context, groupId);
    }

    @Override
    public void openProfile(Context context, Uri uri, String userId) {
        UserProfileActivity.start(context, userId, null, false);
    }

    @Override
    public void search(String query) {
        SearchActivity.start(this, query);
    }

    @Override
    public void openMap(Context context, Uri uri) {
        MapActivity.launch(context, null);
    }

    @Override
    public void openCreate(Context context, Uri uri, String hashtag, String filter) {
        // hashtag is already prefixed with '#'.
        Promo createPromo = new PromoBuilder().setTag(hashtag).setVideoEffect(filter).build();
        // Without permissions, the promo is stored with setPromo so that startStream, called again
        // after the grant, opens the camera with it; the drawer offers it meanwhile.
        if (!PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
            setPromo(createPromo);
            startStream();
            return;
        }
        // With permissions, the camera opens at once with this promo, and the current promo and
        // drawer are left untouched.
        context.startActivity(CameraCaptureActivity.createIntent(context, createPromo));
    }

    @Override
    public void openPutin(Context context, Uri uri) {
        PromoQuestionActivity.start(context);
    }

    /**
     * The feedback tab's count: a round label over the tab, hidden at zero when asked to.
     */
    private static final class TextBadge implements BadgeView {
        private final TextView view;
        /**
         * The last count set, reapplied when hideWhenZero changes.
         */
        private int number;
        private boolean hideWhenZero;

        TextBadge(TextView view) {
            this.view = view;
        }

        @Override
        public BadgeView setBadgeNumber(int badgeNumber) {
            number = badgeNumber;
            view.setText(String.valueOf(badgeNumber));
            // For example, count 0 with hideWhenZero gives GONE, while count 3 shows "3".
            view.setVisibility(hideWhenZero && badgeNumber == 0 ? View.GONE : View.VISIBLE);
            return this;
        }

        @Override
        public BadgeView setBadgeOffset(int gravity, float offset, boolean isDpValue) {
            // Dp offsets are scaled by display density, so 4 dp at density 2.0 gives 8 px. The
            // label moves up by that amount, and gravity is not used.
            float px = isDpValue ? offset * view.getResources().getDisplayMetrics().density : offset;
            view.setTranslationY(-px);
            return this;
        }

        @Override
        public BadgeView setTargetView(View target) {
            // The label already sits over its tab in activity_main.
            return this;
        }

        @Override
        public BadgeView setAnimated(boolean animated) {
            // The label changes in place; there is no count animation to switch.
            return this;
        }

        @Override
        public BadgeView setBadgeColor(int pColor) {
            // The label's background becomes a solid oval in the given colour, replacing the
            // layout's background.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(pColor);
            view.setBackground(circle);
            return this;
        }

        @Override
        public void setHideWhenZero(boolean hideWhenZero) {
            this.hideWhenZero = hideWhenZero;
            // Reapplies the stored count so that visibility follows the new setting at once.
            setBadgeNumber(number);
        }

        @Override
        public int getBadgeNumber() {
            return number;
        }
    }
}
