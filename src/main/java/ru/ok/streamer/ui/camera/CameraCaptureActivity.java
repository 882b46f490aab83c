/*
 * Runs a live broadcast from the device camera. It checks camera and microphone permission, builds
 * a StreamSession on a fresh GLSurfaceView and starts the preview in onResume. A loader fetches
 * the user's profile to pick the setup fragment, and ApiService returns server addresses to
 * onResult. startStream shows InitStreamFragment and starts periodic stats and quality tasks;
 * onStreamStarted then subscribes to the chat through PlayerDataManager and starts publishing.
 * While live, comments, viewers, filters and masks, karaoke, viewer calls, donations and an
 * optional promo player share state through streamSession, streaming, playerData and the feature
 * flags; finishStream, onStreamError and onDestroy tear this down.
 */
package ru.ok.streamer.ui.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.grafika.AspectFrameLayout;
import com.android.grafika.filters.model.FilterType;
import com.android.grafika.filters.model.Filter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.my.tracker.MyTracker;

import ok.android.api.stream.GetLivePublishUrls;
import ok.android.utils.ShareUtils;
import ok.android.utils.ViewAnimations;

import ru.ok.model.common.ParcelableString;
import ru.ok.model.donate.TimeSlot;
import ru.ok.streamer.audio.AudioRouting;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.utils.ChatSubscriptions;
import ru.ok.streamer.usercache.UserDataCache;
import ru.ok.streamer.rtc.CallController;
import ru.ok.streamer.rtc.CallFlags;
import ru.ok.streamer.rtc.PeerConnectionHolder;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.SystemMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.model.Badge;
import ru.ok.streamer.model.Gift;
import app.stats.PublisherLog;
import app.stats.StatsLogger;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.analytics.StreamAnalytics;
import core.live.app.stats.logger.share.ShareMethod;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.android.util2.ThreadUtil;
import core.live.base.utils.json.JsonUtils;
import core.live.config.PublisherConfig;
import core.live.media.AudioMixer;
import ru.ok.media.BasePlayer;
import ru.ok.media.MediaControl;
import ru.ok.media.audio.AudioCaptureController;
import ru.ok.media.audio.AudioCaptureNative;
import core.live.media.StreamSession;
import app.filter.NetworkStats;
import ru.ok.media.camera.Camera1Device;
import core.live.media.photo.GallerySaver;
import core.live.media.photo.PhotoCallback;
import ru.ok.media.playback.StreamPlayer;
import core.live.model.stream.ExtraVideo;
import ru.ok.video.geo.collection.ServerFilterItem;
import ru.ok.video.geo.collection.GeoNodeCollection;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.model.Gender;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import ok.android.api.service.ApiService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.audio.util.AudioDeviceChecker;
import ru.ok.audio.util.AudioUtils;
import ru.ok.live.R;
import ru.ok.media.utils.GlBitmapCapture;
import ru.ok.media.utils.FrameSize;
import ru.ok.media.utils.SettingsKeys;
import ru.ok.media.utils.ThrottledPoster;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.ResultCallbackReceiver;
import ru.ok.streamer.app.oom.HttpClientProvider;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.ui.calls.CallView;
import ru.ok.streamer.ui.calls.CallListener;
import ru.ok.streamer.ui.camera.quality.QualityInfo;
import ru.ok.streamer.ui.camera.quality.QualityDetector;
import ru.ok.streamer.ui.camera.quality.QualityLimit;
import ru.ok.streamer.ui.castom.UserCounterView;
import ru.ok.streamer.ui.comments.CallButtonWrapper;
import ru.ok.streamer.ui.comments.CommentsCallbacks;
import ru.ok.streamer.ui.player.CommentsLayout;
import ru.ok.streamer.ui.comments.StreamerCommentsLayout;
import ru.ok.streamer.ui.comments.ViewersAdapter;
import ru.ok.streamer.ui.comments.ViewersRecyclerView;
import ru.ok.streamer.ui.donation.DonationHelper;
import ru.ok.streamer.ui.donation.DonationPanel;
import ru.ok.streamer.ui.donation.DonationTargetDialog;
import ru.ok.streamer.ui.groups.SelectProfileFragment;
import ru.ok.streamer.ui.karaoke.HeadsetUtils;
import ru.ok.streamer.ui.karaoke.FiltersAlert;
import ru.ok.streamer.ui.karaoke.KaraokeHfDialogFragment;
import ru.ok.streamer.ui.karaoke.KaraokeDialogFragment;
import ru.ok.streamer.ui.karaoke.KaraokeOverlayView;
import ru.ok.streamer.ui.karaoke.chooser.ChooseTrackFragment;
import ru.ok.streamer.ui.karaoke.chooser.SongSearchFragment;
import ru.ok.streamer.ui.karaoke.shift.ShiftPreferences;
import ru.ok.streamer.ui.main.BaseSessionActivity;
import ru.ok.streamer.ui.movies.promo.PromoStreams;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.player.CameraErrorDialog;
import ru.ok.streamer.ui.player.StopStreamDialogFragment;
import ru.ok.streamer.ui.player.StreamFragment;
import ru.ok.streamer.ui.player.ViewFader;
import ru.ok.streamer.ui.profile.user.UserProfileFragment;
import ru.ok.streamer.ui.profile.user.ProfileData;
import ru.ok.streamer.ui.profile.user.UserProfileLoader;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.ui.widget.SpacingItemDecoration;
import ru.ok.streamer.window.WindowHelper;

/**
 * The activity is itself the listener for the session, the profile loader, the chat controller,
 * the comments panel, filter taps, ApiService results, the karaoke overlay, the call view, the
 * menu sheet and the donation dialogs. Most of these callbacks forward into the fields below, so
 * many of them depend on onCreate having set those fields first.
 */
public final class CameraCaptureActivity extends BaseSessionActivity implements StreamSession.StreamListener,
        ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks<ProfileData>,
        PlayerDataManager.PlayerCallback, CommentsCallbacks, FilterAdapter.OnFilterClickListener,
        ResultCallbackReceiver.ResultListener, KaraokeOverlayView.KaraokeController, CallListener,
        MenuSheetFragment.OnMenuSheetItemListener, DonationTargetDialog.TargetListener,
        DonationHelper.DonationCallback {

    /**
     * onCreate finishes the activity without these two permissions, and onResume returns before
     * starting the preview, so the camera is opened only once both are granted.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Receives the ApiService result started by startApiService; onResult turns its "servers" list
     * into addresses for the session.
     */
    private ResultCallbackReceiver callObserver;
    /**
     * Plays the accepted caller's audio. A non-null value means call audio is playing, which
     * updateVoiceProcessing uses to turn voice processing on; stopCall and onDestroy release it
     * and set it back to null.
     */
    private StreamPlayer callAudioPlayer;
    /**
     * Set by onStreamStarted when the stream title matches a promo stream. While it is set, SYSTEM
     * chat messages are dropped, the comments toggle and the call queue are not offered, and
     * showLastFrame hides the preview instead of capturing it.
     */
    private PromoStream promoStream;
    private KaraokeOverlayView karaokeView;
    /**
     * Native capture engine shared with the KaraokePlayback controller, which attaches to it on
     * construction; onDestroy releases it.
     */
    private final AudioCaptureNative karaokeEngine = new AudioCaptureNative();
    BroadcastReceiver headsetReceiver;
    /**
     * Whether the promo player's current clip plays audio; updateVoiceProcessing counts it like an
     * active call.
     */
    private boolean playerAudioEnabled;
    FiltersAlert filtersAlert;
    private View helperContainer;
    private ImageView helperIcon;
    private TextView helperText;
    /**
     * Stays null until onStreamStarted starts publishing, so quality updates before then report no
     * state.
     */
    private QualityDetector qualityDetector;
    /**
     * Delay between repeated alive pings to an accepted caller, read from "call.ping.period.ms"
     * with a default of 3000.
     */
    private int pingPeriodMs;
    private PublisherLog statsCollector;
    private FilterListCache filterManager;
    /**
     * Id of a mask whose download was started on selection. onFilterClicked clears it on every
     * tap, so tapping another filter while one downloads means the first one is not applied when
     * it arrives.
     */
    private String pendingMaskId;
    private ViewGroup dataLayout;
    /**
     * Read from work posted through ThreadUtil in takePhoto, so it is volatile; onDestroy sets it
     * before releasing anything.
     */
    private volatile boolean destroyed;
    private User userProfile;
    /**
     * Set only to true, by a promo or a promo stream; it then removes the video filters item from
     * the More menu for the rest of the activity's life.
     */
    private boolean filtersDisabled;
    private ExtraVideo extraVideo;
    private ImageView lastFramePreview;
    /**
     * Set only to true, by a promo or a promo stream; updateFaceDetectButton then keeps the mask
     * button hidden.
     */
    private boolean faceDetectBlocked;
    private GLSurfaceView surfaceView;
    private String shareLink;
    /**
     * Set only to true, by a promo or a promo stream; the More menu then omits every karaoke item.
     */
    private boolean karaokeDisabled;
    /**
     * True while the session publishes: onStreamStarted sets it, and finishStream, onStreamError
     * and onDestroy clear it. It decides whether Back and the close button ask for confirmation or
     * just finish.
     */
    private boolean streaming;
    /**
     * The group chosen in selectGroup, or null when streaming as the user; it gates the donation
     * target item and marks the chat as a group stream.
     */
    private SimpleUser selectedGroup;
    private PMS pms;
    private StreamSession streamSession;
    private View closeButton;
    private View loadingSpinner;
    private View liveLayout;
    private CallController callManager;
    private AspectFrameLayout previewLayout;
    private TextView connectionIndicator;
    private PeerConnectionHolder webRtcFactoryHolder;
    private StreamerCommentsLayout commentsLayout;
    protected ImageGlideUrlView avatarView;
    private LinearLayout rtcCallRoot;
    private PercentRelativeLayout percentLayout;
    protected View onlineView;
    public PlayerDataManager playerData;
    private UserCounterView viewsCounter;
    private ViewersAdapter viewersAdapter;
    private ViewersRecyclerView viewersRecycler;
    private volatile QualityInfo qualityState;
    private String streamTitle;
    /**
     * Last write permission reported by the chat; onClickToMore turns its canSend value into the
     * "comments off" or "comments on" item.
     */
    private PlayerDataManager.WriteAccess chatPermissions;
    /**
     * Restored from the saved state and set by onStreamStarted; finishStream shows
     * ProcessStreamFragment when it is true and otherwise just finishes.
     */
    private boolean recordingAllowed;
    /**
     * Current donation goal, kept only when onTimeSlot receives a non-null one; onTargetChosen
     * compares against it to skip unchanged goals.
     */
    private TimeSlot donationTarget;
    private OrientationEventListener orientationListener;
    private DonationHelper.WeakCallbacks paymentCallback;
    private View topShadow;
    /**
     * Set by finishStream; onCall then ignores every later call message so no call UI appears over
     * the finished screen.
     */
    private boolean streamFinished;
    private ScaleGestureDetector scaleDetector;
    /**
     * Parameters from startStream, handed to InitStreamFragment and later read by onStreamStarted
     * to choose the avatar.
     */
    private StreamStartParams sessionRecord;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set by restartStream and consumed in onStreamStarted, which then republishes even though a
     * session exists.
     */
    private boolean sessionRestarting;
    private RecyclerView filtersRecycler;
    Handler uiHandler;
    private FilterAdapter filtersAdapter;
    private CallView callView;
    /**
     * Built lazily from the filter list config and kept once built, even when empty; it stays null
     * while the config has not been loaded, so callers check for null.
     */
    private List<Filter> localFilters;
    /**
     * Same caching as localFilters, but built from the config's online nodes with the remote
     * defaults.
     */
    private List<Filter> remoteFilters;
    private boolean flashAvailable;
    private StreamFragment promoPlayerFragment;
    private boolean filtersVisible = false;
    private FilterType currentFilterType = null;
    private boolean beautyEnabled = true;
    private boolean karaokeActive = false;
    /**
     * Runs statsRunnable and statusOverlayRunnable once startStream posts them. onPause and
     * onResume pause and resume it, finishStream cancels both tasks and onDestroy shuts it down.
     */
    private final ThrottledPoster poster = new ThrottledPoster(new Handler());
    /**
     * Message 0 is the call timeout, which hangs up; message 1 sends an alive ping to the uid in
     * its data bundle and schedules the next one. With the default 3000 ms period, pings go out at
     * 0, 3000, 6000 ms and so on until stopCall removes the messages.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by onCallAlive with the "call.timeout.ms" delay; each alive message
                // removes and reposts it, so a hang-up happens only when no alive arrives within
                // that time.
                case 0:
                    callView.hangUp();
                    break;
                case 1:
                    String from = msg.getData().getString("uid");
                    sendCallPing(from);
                    // Rescheduling from inside the handler is what makes the ping repeat; stopCall
                    // and onDestroy remove pending messages to end the chain.
                    schedulePing(from, pingPeriodMs);
                    break;

            }
        }
    };
    /**
     * Reports bitrate, resolution and network figures, each tagged with the current network type.
     * startStream posts it through the throttled poster with 10000 as its delay.
     */
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            String netType = statsCollector.getNetworkType();
            // A local copy is taken because onDestroy can null the field; with no session nothing
            // is sent.
            StreamSession session = streamSession;

            if (session == null) {
                return;
            }

            // The bitrate is divided by 1024 with integer division, so 2097152 becomes "2048" and
            // 1500 becomes "1".
            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "stream_speed",
                    "param", String.valueOf(session.getBitrate() / 1024L), "stat_type", netType);
            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "stream_resolution",
                    "param", String.valueOf(session.getVideoSettings().getResolution()), "stat_type", netType);

            NetworkStats st = session.getNetworkStats();

            // Without network stats only the speed and resolution events are sent.
            if (st == null) {
                return;
            }

            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "net_mtu",
                    "param", String.valueOf(st.mtu), "stat_type", netType);
            // Fractional figures are multiplied by 1000 and truncated to a long, so a loss of
            // 0.0257 is sent as "25" and 0.0009 as "0".
            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "net_loss",
                    "param", String.valueOf((long) (st.loss * 1000)), "stat_type", netType);
            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "net_rtt",
                    "param", String.valueOf((long) (st.rtt * 1000)), "stat_type", netType);
            StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "net_overhead",
                    "param", String.valueOf((long) (st.overhead * 1000)), "stat_type", netType);
        }
    };
    /**
     * Posted by startStream with 1000 as its delay so the quality badge refreshes while live.
     */
    private final Runnable statusOverlayRunnable = CameraCaptureActivity.this::updateStatusOverlay;
    /**
     * Built-in video filters keyed by id. buildFilterList keeps only the ids the server config
     * names, in the config's order, so the order here does not decide what is shown.
     */
    private List<Filter> defaultLocalFilters = Arrays.asList(
            new Filter("develop", 0, "develop",
                    R.drawable.mask_preview_empty, null, R.raw.scene_develop, null
            ),
            new Filter("bw", R.string.filter_bw_title, null,
                    R.drawable.filter_preview_bw, null,
                    R.raw.scene_bw, null),
            new Filter("negative", R.string.filter_negative_title, null,
                    R.drawable.filter_preview_negative, null,
                    R.raw.scene_negative, null),
            new Filter("sepia", R.string.filter_sepia_title, null,
                    R.drawable.filter_preview_sepia, null,
                    R.raw.scene_sepia, null),
            new Filter("vignette", R.string.filter_vignette_title, null,
                    R.drawable.filter_preview_vignette, null,
                    R.raw.scene_vignette, null),
            new Filter("pixelate", R.string.filter_pixelate_title, null,
                    R.drawable.filter_preview_pixelate, null,
                    R.raw.scene_pixelate, null)

    );
    /**
     * The remote defaults hold a single "develop" entry with the same id as the first local
     * filter.
     */
    private List<Filter> defaultRemoteFilters = Collections.singletonList(new Filter("develop",
            0, "develop", R.drawable.mask_preview_empty, null, R.raw.scene_develop, null));
    /**
     * Maps filter ids to built-in filters for buildFilterList and for promo masks in
     * showPromoStream.
     */
    private Map<String, Filter> filterLookup = new HashMap<>();
    /**
     * Audio effect used when a filter maps to none; showPromoStream replaces it with the promo's
     * effect.
     */
    private String defaultAudioEffect = "original";
    private boolean speakerphoneEnabled = false;
    /**
     * One animator reused by every helper hint, so a new hint ends the running one first.
     */
    ValueAnimator helperAnimator = new ValueAnimator();
    /**
     * Lets karaoke auto-start at most once, although onCameraStarted runs again after each preview
     * start.
     */
    private boolean promoHandled = false;

    /**
     * Remote defaults go in first and local ones second, so for the shared "develop" id the local
     * Filter object replaces the remote one in the map.
     */
    public CameraCaptureActivity() {
        for (Filter filter : defaultRemoteFilters) {
            filterLookup.put(filter.id, filter);
        }
        for (Filter filter : defaultLocalFilters) {
            filterLookup.put(filter.id, filter);
        }
    }

    /**
     * Request code 2 ties this to onRequestPermissionsResult, which takes the photo once the first
     * requested permission is granted.
     */
    private void requestPhoto() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasAllPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else {
            takePhoto();
        }
    }

    /**
     * The session hands the bitmap back through PhotoCallback; saving is posted through ThreadUtil
     * and skipped once the activity is destroyed.
     */
    private void takePhoto() {
        PhotoCallback callback = new PhotoCallback() {
            @Override
            public void onPhotoTaken(Bitmap bitmap) {
                ThreadUtil.post(() -> {
                    if (!CameraCaptureActivity.this.destroyed) {
                        // A null path from GallerySaver is routed to onError, which shows the
                        // generic error toast; the bitmap is recycled after saving, whatever the
                        // outcome.
                        String path = GallerySaver.save(CameraCaptureActivity.this, bitmap);
                        bitmap.recycle();
                        if (path != null) {
                            Toast.makeText(CameraCaptureActivity.this, R.string.photo_ready, Toast.LENGTH_SHORT).show();
                        } else {
                            onError("Failed to add to gallery", null);
                        }
                    }
                });
            }

            @Override
            public void onError(String message, Exception e) {
                String log = "Failed to take photo: " + message;
                ThreadUtil.post(() -> {
                    if (!CameraCaptureActivity.this.destroyed) {
                        Toast.makeText(CameraCaptureActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // Needs a live session; the photo item is only reachable from the More menu while the
        // activity runs.
        streamSession.takePhoto(callback);
    }

    /**
     * Called from onResume and after publishing starts: fades the live badge in while streaming
     * and hides it at once otherwise.
     */
    private void updateLiveLayout() {
        if (streaming) {
            ViewFader.fadeInTo(liveLayout, true);
        } else {
            liveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This may be called from any thread, so the comparison and the update both happen on the UI
     * thread. qualityState is volatile because the field is still written from there and read
     * elsewhere.
     */
    private void updateStatusOverlay() {
        // The comparison first checks identity, then equality, so an unchanged or equal state, or
        // null followed by null, causes no UI work; only a real change reaches onQualityChanged.
        runOnUiThread(() -> {
            QualityDetector detector = qualityDetector;
            QualityInfo state;
            if (detector != null) {
                state = detector.detect();
            } else {
                state = null;
            }
            if (state != qualityState && (state == null || !state.equals(qualityState))) {
                qualityState = state;
                onQualityChanged(state);
            }
        });
    }

    /**
     * Speakerphone forces voice processing on and reapplies the audio route. Without it,
     * processing is on while call audio plays or the promo clip has sound. stopCall,
     * startCallAudio and showPromoPlayer call this after changing those inputs.
     */
    private void updateVoiceProcessing() {
        StreamSession session = streamSession;
        if (session != null) {
            if (speakerphoneEnabled) {
                AudioRouting.setSpeakerphone((AudioManager) getSystemService(Context.AUDIO_SERVICE), speakerphoneEnabled);
                session.setVoiceProcessingEnabled(true);
            } else {
                session.setVoiceProcessingEnabled(callAudioPlayer != null || playerAudioEnabled);
            }
        }
    }

    /**
     * Freezes the preview when streaming ends: with a promo stream both preview views are hidden,
     * otherwise the last GL frame is read back into lastFramePreview.
     */
    private void showLastFrame() {
        if (promoStream != null) {
            lastFramePreview.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
        } else if (streamSession.isDrawing()) { // else no GL surface came up: no frame to read back
            long startTime = SystemClock.uptimeMillis();
            // The capture is asynchronous, so the swap to the still image happens later on the UI
            // thread while the caller continues its teardown.
            GlBitmapCapture.captureView(surfaceView, bitmap -> ThreadUtil.runOnUiThread(() -> {
                String log = "captureLastFrame: " + (SystemClock.uptimeMillis() - startTime);
                lastFramePreview.setImageBitmap(bitmap);
                percentLayout.setGravity(Gravity.CENTER);
                surfaceView.setVisibility(View.GONE);
                lastFramePreview.setVisibility(View.VISIBLE);
            }));
        }
    }

    /**
     * Replaces the GL view with a new one so a new session gets a fresh surface. Index 0 keeps the
     * view below the other children of the preview layout, and removing the old view keeps only
     * one GLSurfaceView there.
     */
    private void recreateSurfaceView() {
        GLSurfaceView oldView = this.surfaceView;
        if (oldView != null) {
            previewLayout.removeView(oldView);
        }
        this.surfaceView = new GLSurfaceView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.surfaceView.setLayoutParams(params);
        previewLayout.addView(this.surfaceView, 0);
    }

    /**
     * Most encoder and transport settings come from PMS with defaults. The video size uses the
     * stored preference only when full HD is allowed and the device is not in the blacklist;
     * otherwise it is 720, so a "1080" preference still yields 720. A non-numeric preference makes
     * parseInt throw.
     */
    private PublisherConfig createPublisherConfig() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String maxVideoSize = preferences.getString(getString(R.string.pref_max_video_size), "1080");
        String micType = preferences.getString(getString(R.string.pref_mic_type), "camcorder");
        int requestedSize = Integer.parseInt(maxVideoSize);
        int videoSize = pms.getBooleanValue("publisher.allow.fullHD", false)
                && !JsonUtils.isDeviceListed(pms.getStringValue("publisher.fullHD.blacklist", "{}"), false)
                ? requestedSize : 720;
        return new PublisherConfig(pms.getLongValue("publisher.reconnect.timeout", 60000L),
                pms.getIntValue("publisher.reconnect.count", -1), pms.getLongValue("publisher.resume.timeout", 60000L),
                pms.getBooleanValue("publisher.allow.okmp", false), pms.getLongValue("publisher.max.bitrate", 10000000L),
                pms.getIntValue("publisher.min.mtu", 1000), pms.getIntValue("publisher.max.mtu", 65535),
                pms.getBooleanValue("publisher.voice.agc", true), pms.getBooleanValue("publisher.voice.ns", true),
                pms.getBooleanValue("publisher.voice.16K", true), pms.getStringValue("publisher.audio.system.config", ""),
                pms.getBooleanValue("publisher.encrypt.sig", true), pms.getBooleanValue("publisher.encrypt.audio", false),
                pms.getBooleanValue("publisher.encrypt.video", false), videoSize,
                pms.getStringValue("publisher.venc.settings", ""), micType,
                pms.getBooleanValue("publisher.okmp.sn", false), pms.getIntValue("publisher.audio.dshift", 750),
                pms.getIntValue("publisher.okmp.tos", -1), pms.getIntValue("publisher.okmp.maxDelayMS", 4500),
                pms.getIntValue("publisher.okmp.thrDown", 4000),
                pms.getIntValue("stream.keyFrame.intervalMS", 2000) / 1000);
    }

    /**
     * Builds the session with the camera index from getInitialCamera and the current beauty
     * setting, so a restart keeps it. It then initialises, attaches the current surfaceView and
     * subscribes this activity to session and detection events. recreateSurfaceView must run
     * first, since the view is bound here.
     */
    private void createStreamSession() {
        boolean crashOnDrawError = pms.getBooleanValue("publisher.crash.on.draw.error", false);
        boolean usbCamera = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getString(R.string.pref_usb_camera), false);
        (streamSession = new StreamSession(this, getInitialCamera(), createPublisherConfig(), crashOnDrawError,
                usbCamera, statsCollector)).setBeautyEnabled(beautyEnabled);
        streamSession.initialize();
        streamSession.setSurfaceView(surfaceView);
        streamSession.setListener(this);
        streamSession.setDetectionListener(this::onDetectionEvents);
    }

    /**
     * Returns 1 when an extra video is attached or the promo's tag is "#birthday" or names a promo
     * stream, and 0 otherwise. extraVideo must be read from the intent before this runs.
     */
    private int getInitialCamera() {
        if (extraVideo != null) {
            return 1;
        }
        Promo promo = getPromoAction();
        if (promo != null && ("#birthday".equals(promo.tag) || PromoStreams.hasStream(promo.tag))) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null until the filter list config is available; the first non-null config fixes the
     * list for the activity's life.
     */
    private List<Filter> getLocalFilters() {
        if (localFilters == null) {
            GeoNodeCollection config = filterManager.getFilterList();
            if (config != null) {
                localFilters = buildFilterList(config.offlineNodes, defaultLocalFilters);
            }
        }
        return localFilters;
    }

    /**
     * The promo comes from the "promo-action" extra that createIntent adds only when a promo is
     * given.
     */
    private Promo getPromoAction() {
        return getIntent() != null
                ? (Promo) getIntent().getParcelableExtra("promo-action") : null;
    }

    private List<Filter> getRemoteMasks() {
        if (remoteFilters == null) {
            GeoNodeCollection config = filterManager.getFilterList();
            if (config != null) {
                remoteFilters = buildFilterList(config.onlineNodes, defaultRemoteFilters);
            }
        }
        return remoteFilters;
    }

    /**
     * Created on first use with flags read from PMS; CallQueueListener uses it to switch audio
     * processing, and onDestroy destroys it.
     */
    private PeerConnectionHolder getWebRtcFactoryHolder() {
        if (webRtcFactoryHolder == null) {
            webRtcFactoryHolder = new PeerConnectionHolder(getApplication(),
                    new CallFlags(PmsFlags.isLegacyCallDisabled(this), PmsFlags.isAnyStreamFeatureEnabled(this)));
        }
        return webRtcFactoryHolder;
    }

    /**
     * Built once per activity, with a single ICE server from "rtc.call.stun" and the current
     * user's data from the cache. It throws NullPointerException when that user is not cached.
     * Gender MALE is passed as 1 and anything else as 2.
     */
    private CallController getCallManager() {
        if (callManager == null) {
            PMS settings = PMS.from(this);
            OkHttpClient client = HttpClientProvider.get(this).getClient();
            List<PeerConnection.IceServer> iceServers = Collections.singletonList(PeerConnection.IceServer.builder(
                    settings.getStringValue("rtc.call.stun", "stun:stun.example")).createIceServer());
            PlayerDataManager controller = playerData;
            User user = UserDataCache.load(this, AccountUtils.getUserId(this));
            if (user == null) {
                throw new NullPointerException();
            }
            UserInfo me = new UserInfo(user.uid, user.name, "", user.getPhotoUrl(), user.gender == Gender.MALE ? 1 : 2);
            callManager = new CallController(this, client, controller, iceServers, getWebRtcFactoryHolder(), rtcCallRoot, me, true);
        }
        return callManager;
    }

    /**
     * Starts the server-address request; the answer comes back through callObserver to onResult,
     * which ignores it if the session is gone.
     */
    private void startApiService() {
        Bundle bundle = GetLivePublishUrls.createBundle(callObserver);
        Intent intent = new Intent(this, ApiService.class);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * The recycler slides down by its own height and is set to GONE when the animation ends, while
     * the comments and call views slide back to 0. The stats event reads the session's current
     * filter, so a session must exist.
     */
    private void hideFilters() {
        filtersVisible = false;
        filtersRecycler.animate().translationY(filtersRecycler.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                CameraCaptureActivity.this.filtersRecycler.setVisibility(View.GONE);
            }
        });
        dataLayout.animate().translationY(0.0F);
        rtcCallRoot.animate().translationY(0.0F);
        StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "apply_filter", "param",
                getFilterStatName(streamSession.getCurrentFilter()), "vid", streamSession.getVideoId());
    }

    /**
     * ACTION_HEADSET_PLUG carries the plug state in "state"; a missing extra reads as -1, which
     * onHeadsetStateChanged treats as unplugged. The direct call after registering reports the
     * current state as 1 or 0 from HeadsetUtils.
     */
    private void registerHeadsetReceiver() {
        registerReceiver(headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("state", -1);
                CameraCaptureActivity.this.onHeadsetStateChanged(state);
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        onHeadsetStateChanged(HeadsetUtils.isHeadsetConnected(this) ? 1 : 0);
    }

    /**
     * With the promo player shown, the camera preview shrinks to 30% of the width and height with
     * a 12 dp start margin; without it, the preview fills the layout with no margins. Called on
     * rotation and when the promo player appears.
     */
    private void updatePreviewSize() {
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) previewLayout.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
        if (promoPlayerFragment != null) {
            info.heightPercent = 0.3F;
            info.widthPercent = 0.3F;
            MarginLayoutParamsCompat.setMarginStart(layoutParams, UiUtils.dpToPx(this, 12));
        } else {
            info.heightPercent = 1.0F;
            info.widthPercent = 1.0F;
            layoutParams.setMargins(0, 0, 0, 0);
        }
        previewLayout.requestLayout();
    }

    /**
     * Replaces whatever occupies the container with the start screen for sessionRecord; used by
     * startStream and restartStream.
     */
    private void showInitStreamFragment() {
        Fragment fragment = InitStreamFragment.newInstance(sessionRecord);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, "InitStreamFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    private boolean isSensorListenerEnabled() {
        return pms.getBooleanValue("camera.sensor.listener", true);
    }

    /**
     * The overlay decides whether opening starts with the song chooser; when karaoke is already
     * open this closes it without notifying the overlay.
     */
    private void toggleKaraoke() {
        StatsLogger.logClick("karaoke");
        if (!karaokeActive) {
            if (!karaokeView.chooseTrackOnOpen) {
                showKaraoke();
            } else {
                showChooseTrack();
            }
        } else {
            closeKaraoke(false);
        }
    }

    /**
     * Called once publishing starts: it removes the fragment left in the container, then routes
     * every touch on the preview through a pinch detector and a tap detector.
     */
    private void setupGestures() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each scale step passes the incremental factor to the session, for example 1.05
                // while spreading two fingers and 0.95 while pinching.
                float scaleFactor = detector.getScaleFactor();
                if (CameraCaptureActivity.this.streamSession != null) {
                    CameraCaptureActivity.this.streamSession.zoom(scaleFactor);
                }
                return true;
            }
        });
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                // A double tap fires several events; switching only on ACTION_UP makes one double
                // tap switch the camera once.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    CameraCaptureActivity.this.switchCamera();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A single tap closes the filter strip first; only when no filters are shown does
                // it close an open karaoke panel.
                if (CameraCaptureActivity.this.filtersVisible) {
                    CameraCaptureActivity.this.hideFilters();
                    return true;
                }
                if (CameraCaptureActivity.this.karaokeActive) {
                    CameraCaptureActivity.this.closeKaraoke(false);
                }
                return true;
            }
        });
        surfaceView.setOnTouchListener((view, event) -> {
            ScaleGestureDetector scale = this.scaleDetector;
            if (scale != null) {
                scale.onTouchEvent(event);
            }
            GestureDetectorCompat gestures = this.gestureDetector;
            if (gestures != null) {
                gestures.onTouchEvent(event);
            }
            // Returning true claims every touch on the preview so both detectors receive the whole
            // gesture.
            return true;
        });
    }

    /**
     * Clears the weak donation callbacks and drops them, so a later donation result finds no
     * listener.
     */
    private void releasePaymentCallbacks() {
        DonationHelper.WeakCallbacks callbacks = this.paymentCallback;
        if (callbacks != null) {
            callbacks.clear();
            this.paymentCallback = null;
        }
    }

    /**
     * Removes both track-picker fragments; commitAllowingStateLoss lets it run from teardown paths
     * such as finishStream and onStreamError after state may have been saved.
     */
    private void removeTrackFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment searchFragment = fragmentManager.findFragmentByTag("TrackSearchFragment");
        if (searchFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(searchFragment);
            transaction.commitAllowingStateLoss();
        }
        Fragment chooseFragment = fragmentManager.findFragmentByTag("ChooseTrackFragment");
        if (chooseFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(chooseFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The saved shift is the default. When "karaoke.delays" holds JSON with a key equal to
     * Build.MODEL, for example mapping that model to 120, the shift becomes 120. Without that PMS
     * value only the mixer receives the shift, while the JSON path also sends it to the overlay.
     */
    private void applyKaraokeDelay() {
        StreamSession session = this.streamSession;
        if (session == null) {
            return;
        }
        String delays = pms.getStringValue("karaoke.delays", null);
        int shift = ShiftPreferences.loadShift(this);
        if (delays == null) {
            session.getAudioMixer().setMp3Shift(shift);
        } else {
            try {
                JSONObject object = new JSONObject(delays);
                if (!object.isNull(Build.MODEL)) {
                    shift = object.getInt(Build.MODEL);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } finally {
                // The finally block applies the shift to both mixer and overlay even when parsing
                // fails, before the wrapped exception propagates.
                session.getAudioMixer().setMp3Shift(shift);
                karaokeView.setMp3Shift(shift);
            }
        }
    }

    /**
     * The tag lookup stops repeated Back or close presses from stacking confirmation dialogs.
     */
    private void showFinishDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("StreamFinishDialogFragment") == null) {
            DialogFragment dialog = StopStreamDialogFragment.create();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "StreamFinishDialogFragment");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Filters and karaoke both slide up under the data layout, so filters close first;
     * onConfigurationChanged calls this again to redo the slide with the new measured height.
     */
    private void showKaraoke() {
        if (filtersVisible) {
            hideFilters();
        }
        karaokeActive = true;
        karaokeView.show();
        slideIn(karaokeView, dataLayout);
    }

    /**
     * The mask button shows only when remote masks are loaded and non-empty, masks are not blocked
     * and the API level is at least JELLY_BEAN_MR2; an attached extra video hides it in every
     * case.
     */
    private void updateFaceDetectButton() {
        if (getRemoteMasks() != null && getRemoteMasks().size() > 0 && !faceDetectBlocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            commentsLayout.setFaceDetectButtonVisibility(true);
        } else {
            commentsLayout.setFaceDetectButtonVisibility(false);
        }
        if (extraVideo != null) {
            commentsLayout.setFaceDetectButtonVisibility(false);
        }
    }

    /**
     * Flips the camera button between 0 and 180 degrees around Y on each switch.
     */
    private void animateCameraSwitch() {
        commentsLayout.getChangeCameraButton().ifPresent(view -> view.animate().rotationY(view.getRotationY() == 0.0F ? 180.0F : 0.0F));
    }

    /**
     * Opens song search over the overlay; choosing a track hides the container and hands the track
     * to the karaoke overlay.
     */
    private void showTrackSearch() {
        findViewById(R.id.tracks_container).setVisibility(View.VISIBLE);
        SongSearchFragment fragment = SongSearchFragment.newInstance();
        fragment.setTrackListener(track -> {
            findViewById(R.id.tracks_container).setVisibility(View.GONE);
            karaokeView.playTrack(track);
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.tracks_container, fragment, "TrackSearchFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    private void autoStartKaraoke() {
        karaokeView.autoStart();
    }

    /**
     * Releases the call audio, mutes the promo player, recomputes voice processing and removes
     * every pending message, which stops both the ping chain and the call timeout.
     */
    private void stopCall() {
        BasePlayer player = callAudioPlayer;
        if (player != null) {
            player.release();
            callAudioPlayer = null;
        }
        StreamFragment playerFragment = this.promoPlayerFragment;
        if (playerFragment != null) {
            playerFragment.setAudioEnabled(false);
        }
        updateVoiceProcessing();
        messageHandler.removeMessages(1);
        messageHandler.removeCallbacksAndMessages(null);
        commentsLayout.onCallFinished();
    }

    /**
     * Does nothing before a session exists; after switching it refreshes the quality badge, since
     * the detector reads the new camera's state.
     */
    private void switchCamera() {
        MyTracker.trackEvent("change_camera");
        StreamSession session = this.streamSession;
        if (session != null) {
            session.switchCamera();
            animateCameraSwitch();
            updateStatusOverlay();
        }
    }

    @Override
    public void onLogin(boolean messagingBlocked, LoginMessage message) {
        commentsLayout.onConnected();
    }

    /**
     * The XOR flips the stored flag, so true becomes false and the reverse, and the new value goes
     * to the click log and the session.
     */
    public void toggleBeauty() {
        boolean enabled = beautyEnabled ^= true;
        ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, enabled ? ClickStats.ClickParam.beauty_on : ClickStats.ClickParam.beauty_off,
                VideoSource.streaming);
        streamSession.setBeautyEnabled(beautyEnabled);
    }

    /**
     * Reads the flashlight state from the session and turns it to the opposite state.
     */
    public void toggleFlashlight() {
        boolean flashOn = streamSession.isFlashlightOn(this);
        ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, !flashOn ? ClickStats.ClickParam.flashlight_off : ClickStats.ClickParam.flashlight_on,
                VideoSource.streaming);
        if (!flashOn) {
            streamSession.enableFlashlight(this);
        } else {
            streamSession.disableFlashlight(this);
        }
    }

    /**
     * Hangs up in the call view, then frees the call audio and pending ping and timeout messages
     * through stopCall.
     */
    public void hangUpCall() {
        callView.hangUp();
        stopCall();
    }

    /**
     * Resets the call watchdog: with the default 6000 ms, a caller who sends alive every 3 seconds
     * keeps the call up, and one who goes silent is hung up 6 seconds after the last alive.
     */
    public void onCallAlive() {
        messageHandler.removeMessages(0);
        messageHandler.sendEmptyMessageDelayed(0, pms.getIntValue("call.timeout.ms", 6000));
    }

    /**
     * The sessionRestarting flag is consumed in onStreamStarted, which restores the surface and
     * the listener.
     */
    public void restartStream() {
        sessionRestarting = true;
        showInitStreamFragment();
        // A fresh surface must exist before createStreamSession, which binds whatever surfaceView
        // holds at that moment.
        recreateSurfaceView();
        createStreamSession();
        // the new session has no publish servers yet
        startApiService();
    }

    /**
     * Plays the helper hint over 4400 ms by driving three alpha values with keyframes at fractions
     * of that duration.
     */
    void playHelperAnimation() {
        // Ending a running run first lets a repeated hint restart from zero.
        if (helperAnimator.isRunning()) {
            helperAnimator.end();
        }
        // With 4400 ms in total, the fractions are 200/4400 = 0.045, 1000/4400 = 0.227 and
        // 2000/4400 = 0.455.
        float total = 4400;
        float fadeFraction = 200.0F / total;
        float showFraction = 1000.0F / total;
        float holdFraction = 2000.0F / total;
        Keyframe textStart = Keyframe.ofFloat(0.0F, 0.0F);
        Keyframe textShown = Keyframe.ofFloat(showFraction, 1.0F);
        textShown.setInterpolator(new AccelerateDecelerateInterpolator());
        // The text fades in over 0 to 1000 ms, stays fully visible until 2·200 + 1000 + 2000 =
        // 3400 ms (fraction 0.773) and fades out by 4400 ms.
        Keyframe textHeld = Keyframe.ofFloat(2.0F * fadeFraction + showFraction + holdFraction, 1.0F);
        Keyframe textEnd = Keyframe.ofFloat(1.0F, 0.0F);
        textEnd.setInterpolator(new AccelerateDecelerateInterpolator());
        PropertyValuesHolder textHolder = PropertyValuesHolder.ofKeyframe("TEXT_ALPHA", textStart, textShown, textHeld,
                textEnd);
        Keyframe iconStart = Keyframe.ofFloat(0.0F, 0.0F);
        // The icon waits 200 ms, is fully shown at 1200 ms (0.273), held until 1200 + 2000 = 3200
        // ms (0.727), hidden at 3200 + 1000 = 4200 ms (0.955), and stays at 0 until the end.
        Keyframe iconDelay = Keyframe.ofFloat(fadeFraction, 0.0F);
        float iconShownAt = fadeFraction + showFraction;
        Keyframe iconShown = Keyframe.ofFloat(iconShownAt, 1.0F);
        iconShown.setInterpolator(new AccelerateDecelerateInterpolator());
        float iconHeldUntil = holdFraction + iconShownAt;
        Keyframe iconHeld = Keyframe.ofFloat(iconHeldUntil, 1.0F);
        Keyframe iconHidden = Keyframe.ofFloat(showFraction + iconHeldUntil, 0.0F);
        iconHidden.setInterpolator(new AccelerateDecelerateInterpolator());
        PropertyValuesHolder iconHolder = PropertyValuesHolder.ofKeyframe("ICON_ALPHA", iconStart, iconDelay, iconShown,
                iconHeld, iconHidden, Keyframe.ofFloat(1.0F, 0.0F));
        Keyframe bgStart = Keyframe.ofFloat(0.0F, 0.0F);
        // The background reaches 0.6 alpha at 1200 ms, holds to 3200 ms and fades to 0 at 4400 ms;
        // 0.6 × 255 gives a drawable alpha of 153.
        Keyframe bgShown = Keyframe.ofFloat(iconShownAt, 0.6F);
        bgShown.setInterpolator(new AccelerateDecelerateInterpolator());
        Keyframe bgHeld = Keyframe.ofFloat(iconHeldUntil, 0.6F);
        Keyframe bgEnd = Keyframe.ofFloat(1.0F, 0.0F);
        bgEnd.setInterpolator(new AccelerateDecelerateInterpolator());
        PropertyValuesHolder bgHolder = PropertyValuesHolder.ofKeyframe("BG_ALPHA", bgStart, bgShown, bgHeld,
                bgEnd);
        helperAnimator.setValues(textHolder, iconHolder, bgHolder);
        helperAnimator.setDuration(4400);
        // The container is shown when the animation starts and hidden again when it ends, so it is
        // visible only while a hint plays.
        helperAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                CameraCaptureActivity.this.helperContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                CameraCaptureActivity.this.helperContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        helperAnimator.addUpdateListener(animation -> {
            helperText.setAlpha((Float) animation.getAnimatedValue("TEXT_ALPHA"));
            helperIcon.setAlpha(((Float) animation.getAnimatedValue("ICON_ALPHA")).floatValue());
            // Drawable alpha takes 0 to 255, so the animated fraction is scaled by 255 and
            // truncated.
            helperContainer.getBackground().setAlpha((int) ((Float) animation.getAnimatedValue("BG_ALPHA") * 255.0F));
        });
        helperAnimator.start();
    }

    /**
     * Triggered by a "palmdetect" event from the session's detection listener.
     */
    void showPalmHelper() {
        helperIcon.setImageResource(R.drawable.helper_palm);
        helperText.setText(R.string.helper_text_palm);
        playHelperAnimation();
    }

    /**
     * Restarts the session's preview when a session exists.
     */
    public void restartEncoder() {
        StreamSession session = this.streamSession;
        if (session != null) {
            session.restartPreview();
        }
    }

    /**
     * The close button asks for confirmation only while streaming, through finishStreamQu.
     */
    public void clickClose(View view) {
        finishStreamQu(view);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Ends a live stream. Calls, filters, donations, karaoke and track pickers are closed, the
     * periodic tasks cancelled and streamFinished set so late call messages are ignored. The last
     * frame is captured before pause and stop, while the session may still be drawing. The
     * listener is detached so no session callback follows.
     */
    public void finishStream(View view) {
        CallController manager = callManager;
        if (manager != null) {
            manager.release();
        }
        // hideFilters logs the session's current filter, so it runs while the session still
        // exists.
        hideFilters();
        releasePaymentCallbacks();
        StreamerCommentsLayout layout = commentsLayout;
        if (layout != null) {
            layout.setDonationController(null, true);
        }
        if (karaokeActive) {
            closeKaraoke(false);
        }
        removeTrackFragments();
        if (pms.getBooleanValue("karaoke.enabled", false)) {
            karaokeView.onStop();
        }
        if (callView.getVisibility() == View.VISIBLE) {
            callView.hide();
        }
        poster.cancel(statsRunnable);
        poster.cancel(statusOverlayRunnable);
        streamFinished = true;
        showLastFrame();
        if (streaming) {
            streaming = false;
            streamSession.pause();
        }
        streamSession.stop();
        setSpinnerVisibleOnUi(false);
        streamSession.setListener(null);
        setConnectionLost(false);
        dataLayout.setVisibility(View.GONE);
        resetCommentsUi();
        liveLayout.animate().alpha(0.0F).withEndAction(() -> liveLayout.setVisibility(View.GONE));
        // With recording allowed the processing screen is shown with the video id and share link;
        // otherwise the activity closes.
        if (recordingAllowed) {
            showProcessStream(streamSession.getVideoId(), shareLink);
        } else {
            finish();
        }
        UiUtils.onControlsShown(this);
    }

    /**
     * While live, a dialog must confirm the stop; otherwise the activity finishes right away.
     */
    public void finishStreamQu(View view) {
        if (streaming) {
            showFinishDialog();
        } else {
            finish();
        }
    }

    /**
     * Back undoes one layer at a time: song search first, then the track chooser, then karaoke,
     * then the filter strip, then whatever the comments panel handles. Only then does it ask to
     * stop a live stream or close the screen.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment searchFragment = fragmentManager.findFragmentByTag("TrackSearchFragment");
        Fragment chooseFragment = fragmentManager.findFragmentByTag("ChooseTrackFragment");
        if (searchFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(searchFragment);
            transaction.commitAllowingStateLoss();
        } else if (chooseFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(chooseFragment);
            transaction.commitAllowingStateLoss();
        } else if (karaokeActive) {
            closeKaraoke(false);
        } else if (filtersVisible) {
            hideFilters();
        } else if (!commentsLayout.handleBackPressed()) {
            if (streaming) {
                showFinishDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the More menu from the current state. Filters need a non-empty local list and no
     * promo block; donation targets need the PMS flag, a target-capable donation controller and,
     * for groups, "donate.target.group.enabled". Karaoke shows one item matching its state; share
     * and photo are added in every case, and the flashlight only when onFlashAvailable reported
     * one.
     */
    @Override
    public void onClickToMore(View view) {
        ArrayList<Integer> items = new ArrayList<>();
        if (getLocalFilters() != null && getLocalFilters().size() > 0 && !filtersDisabled) {
            items.add(R.id.menu_video_filters);
        }
        if (PmsFlags.isDonatesCreateTargetEnabled(this) && (selectedGroup == null || pms.getBooleanValue("donate.target.group.enabled", true))
                && commentsLayout.getDonationUiController() != null && commentsLayout.getDonationUiController().isTargetAvailable()) {
            items.add(R.id.menu_donation_target);
        }
        if (pms.getBooleanValue("karaoke.enabled", false) && !karaokeDisabled && extraVideo == null) {
            if (!karaokeActive) {
                if (karaokeView.isRippleEnabled()) {
                    items.add(R.id.menu_karaoke_ripple);
                } else if (karaokeView.hasRippleFilters()) {
                    items.add(R.id.menu_karaoke_ripple_filters);
                } else {
                    items.add(R.id.menu_karaoke);
                }
            } else {
                items.add(R.id.menu_karaoke_active);
            }
        }
        PlayerDataManager.WriteAccess permissions = this.chatPermissions;
        if (permissions != null && promoStream == null) {
            items.add(permissions.canSend ? R.id.menu_off_comments : R.id.menu_on_comments);
        }
        if (extraVideo == null && streamSession.isBeautySupported()) {
            items.add(beautyEnabled ? R.id.menu_off_beauty : R.id.menu_on_beauty);
        }
        items.add(R.id.menu_share);
        items.add(R.id.menu_photo);
        if (flashAvailable) {
            items.add(R.id.menu_flashlight);
        }
        MenuSheetFragment.show(getSupportFragmentManager(), items);
    }

    /**
     * Rotation re-aligns the camera if the preview runs, relayouts comments, karaoke and the
     * filters alert, re-slides an open karaoke panel and resizes the preview.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateOrientation(true);
        commentsLayout.onOrientationChanged();
        karaokeView.applyOrientation(configuration);
        ((FiltersAlert) findViewById(R.id.alert_filters)).applyOrientation(configuration);
        if (karaokeActive) {
            showKaraoke();
        }
        updatePreviewSize();
    }

    /**
     * Order matters: PMS is read first because the config and session need it. The permission
     * check precedes any layout. extraVideo and the surface are set before createStreamSession,
     * and karaokeView is found before applyKaraokeDelay and the headset receiver use it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (MainApplication.crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().log("camera");
        }
        // Stores the PMS handle used everywhere else and reads the ping period, defaulting to 3000
        // ms.
        pingPeriodMs = (pms = PMS.from(getApplicationContext())).getIntValue("call.ping.period.ms", 3000);
        statsCollector = new PublisherLog(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().getAttributes().rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        }
        // Finishing here returns before any view or session exists, so the fields stay null for
        // this instance.
        if (!PermissionUtils.hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            finish();
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            extraVideo = intent.getParcelableExtra("extra-video");
        }
        WindowHelper.apply(this);
        UiUtils.onControlsHidden(this);
        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, android.R.color.transparent);
        setContentView(R.layout.activity_camera_capture);
        lastFramePreview = findViewById(R.id.last_frame_preview);
        rtcCallRoot = findViewById(R.id.rtc_call_root);
        previewLayout = findViewById(R.id.cameraPreview_afl);
        percentLayout = findViewById(R.id.percent_layout);
        recreateSurfaceView();
        loadingSpinner = findViewById(R.id.loading_spinner);
        (callView = findViewById(R.id.call_view)).setListener(this);
        (closeButton = findViewById(R.id.close)).setOnClickListener(this::clickClose);
        (connectionIndicator = findViewById(R.id.connection_indicator)).setVisibility(View.GONE);
        avatarView = findViewById(R.id.avatar);
        (onlineView = findViewById(R.id.online)).setVisibility(View.GONE);
        topShadow = findViewById(R.id.top_shadow);
        (filtersRecycler = findViewById(R.id.filters_recycler)).setVisibility(View.GONE);
        helperIcon = (helperContainer = findViewById(R.id.helperContainer)).findViewById(R.id.helperIcon);
        helperText = helperContainer.findViewById(R.id.helperText);
        viewersRecycler = findViewById(R.id.viewers_recycler);
        // Tapping a viewer avatar opens that viewer's profile through openProfile.
        ViewersAdapter adapter = viewersAdapter = new ViewersAdapter(this, this::openProfile);
        viewersRecycler.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        viewersRecycler.setLayoutManager(manager);
        viewersRecycler.addItemDecoration(new SpacingItemDecoration((int) UiUtils.dpToPxFloat(this, 8), manager));
        // Creates the session here, after the surface and extraVideo are ready and before the
        // comments panel exists.
        createStreamSession();
        previewLayout.resetAspectRatio();
        dataLayout = findViewById(R.id.data_layout);
        (commentsLayout = new StreamerCommentsLayout(this)).setOnPresidentCallHangup(this::hangUpCall);
        dataLayout.addView(commentsLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (DonationPanel.isDonationAvailable(this)) {
            View view = getWindow().getDecorView().findViewById(android.R.id.content);
            commentsLayout.setDonationController(new DonationPanel(view), true);
        }
        commentsLayout.setListener(this);
        commentsLayout.setIsLiveStream(true);
        commentsLayout.setIsOwner(true);
        (viewsCounter = findViewById(R.id.views_counter)).setOnClickListener(view -> commentsLayout.showViewers());
        commentsLayout.getChangeCameraButton().ifPresent(button -> button.setOnClickListener(view -> switchCamera()));
        commentsLayout.setChangeCameraButtonVisibility(Camera1Device.getCameraCount() > 0);
        // When the keyboard opens, the filter strip, karaoke panel and menu sheets are closed so
        // they do not cover the input.
        commentsLayout.setKeyboardVisibilityListener(visible -> {
            if (visible) {
                if (filtersVisible) {
                    hideFilters();
                }
                if (karaokeActive) {
                    closeKaraoke(false);
                }
                MenuSheetFragment.dismissAllMenus(getSupportFragmentManager());
            }
        });
        // Starts loading the current user's profile; onLoadFinished then routes to the setup
        // fragment and hides the spinner shown next.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        setSpinnerVisibleOnUi(true);
        filterManager = new FilterListCache(getApplicationContext(), new FilterListCache.FilterCacheListener() {
            @Override
            public void onListReady() {
                // The mask list is built on the listener's thread, and only the button visibility
                // is posted through ThreadUtil, guarded against a destroyed activity.
                List<Filter> masks = CameraCaptureActivity.this.getRemoteMasks();
                ThreadUtil.post(() -> {
                    if (CameraCaptureActivity.this.isDestroyed()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && masks != null && !masks.isEmpty()) {
                        CameraCaptureActivity.this.commentsLayout.setFaceDetectButtonVisibility(true);
                    } else {
                        CameraCaptureActivity.this.commentsLayout.setFaceDetectButtonVisibility(false);
                    }
                });
            }

            @Override
            public void onItemReady(Filter filter) {
                if (CameraCaptureActivity.this.isDestroyed()) {
                    return;
                }
                CameraCaptureActivity.this.filtersAdapter.notifyDataSetChanged();
                // This completes a selection deferred by onFilterClicked or showPromoStream: only
                // the mask still marked pending is applied once it loads.
                if (filter.id.equals(CameraCaptureActivity.this.pendingMaskId)) {
                    CameraCaptureActivity.this.applyFilter(filter);
                }
            }

            @Override
            public void onItemFailed(Filter filter, Throwable error) {
                if (CameraCaptureActivity.this.isDestroyed()) {
                    return;
                }
                // A failed download refreshes the strip and tells the user with a long toast; the
                // failed mask stays pending, but onItemReady only applies masks that finish
                // loading.
                CameraCaptureActivity.this.filtersAdapter.notifyDataSetChanged();
                Toast.makeText(CameraCaptureActivity.this, R.string.remote_mask_load_error, Toast.LENGTH_LONG).show();
            }
        });
        CustomLinearLayoutManager filtersManager = new CustomLinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        filtersRecycler.setLayoutManager(filtersManager);
        FilterAdapter filterAdapter = filtersAdapter = new FilterAdapter(this, filterManager);
        filtersRecycler.setAdapter(filterAdapter);
        filtersRecycler.addItemDecoration(new SpacingItemDecoration(UiUtils.dpToPx(getApplicationContext(), 8), filtersManager));
        commentsLayout.getFaceDetectButton().ifPresent(button -> {
            // The mask button opens the mask strip; the "victorypin.enabled" flag swaps in a star
            // pin.
            button.setOnClickListener(view -> toggleFilters(FilterType.masks));
            ru.ok.android.util.Optional.<View>ofNullable(button.findViewById(R.id.mask_pin)).ifPresent(pin -> {
                if (pms.getBooleanValue("victorypin.enabled", false)) {
                    pin.setBackgroundResource(R.drawable.pin_star);
                }
            });
        });
        initExtraUi();
        // On recreation, menu sheets left from the previous instance are dismissed and the
        // recording choice is restored, defaulting to true.
        if (bundle != null) {
            MenuSheetFragment.dismissAllMenus(getSupportFragmentManager());
            recordingAllowed = bundle.getBoolean("allow-recording", true);
        }
        // The listener re-aligns the camera when the device turns; "camera.sensor.listener" can
        // leave it disabled.
        orientationListener = new CameraOrientationListener(this, () -> updateOrientation(true));
        if (isSensorListenerEnabled()) {
            orientationListener.enable();
        }
        liveLayout = findViewById(R.id.live_layout);
        OneLog.log(StreamAnalytics.streamLoaded(AccountUtils.getUserId(getApplicationContext())));
        Configuration configuration = getResources().getConfiguration();
        updateOrientation(false);
        (callObserver = new ResultCallbackReceiver(new Handler())).setListener(this);
        startApiService();
        (karaokeView = findViewById(R.id.karaoke_overlay)).applyOrientation(configuration);
        karaokeView.setListener(this);
        karaokeView.setListener(new KaraokePlayback());
        filtersAlert = findViewById(R.id.alert_filters);
        // The karaoke delay is applied up front only when karaoke is enabled in PMS.
        if (pms.getBooleanValue("karaoke.enabled", false)) {
            applyKaraokeDelay();
        }
        uiHandler = new Handler();
        // Registered last because the first headset report touches both karaokeView and
        // streamSession.
        registerHeadsetReceiver();
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the payment callbacks, the chat controller (returned to the shared
        // cache), the session, call objects, players, the orientation listener, the headset
        // receiver, the posters, the call pings and the result receiver, then the stats collector.
        super.onDestroy();
        releasePaymentCallbacks();
        destroyed = true;
        if (playerData != null) {
            ChatSubscriptions.getInstance(this).unsubscribe(playerData, this);
            playerData = null;
        }
        if (streaming) {
            streaming = false;
        }
        StreamSession session = this.streamSession;
        // After stopping, the listener and surface are detached and the field cleared, so late
        // session callbacks and onResult find no session to act on.
        if (session != null) {
            session.stop();
            this.streamSession.setListener(null);
            this.streamSession.setSurfaceView(null);
            this.streamSession = null;
        }
        CallController manager = callManager;
        if (manager != null) {
            manager.release();
            callManager = null;
        }
        PeerConnectionHolder holder = webRtcFactoryHolder;
        if (holder != null) {
            holder.destroy();
            webRtcFactoryHolder = null;
        }
        BasePlayer player = callAudioPlayer;
        if (player != null) {
            player.release();
            callAudioPlayer = null;
        }
        OneLog.log(StreamAnalytics.streamEnd(AccountUtils.getUserId(getApplicationContext())));
        StreamerCommentsLayout layout = commentsLayout;
        if (layout != null) {
            layout.release();
        }
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
        BroadcastReceiver receiver = headsetReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Shutting the poster down and clearing the handler stops the periodic stats, quality
        // checks, pings and call timeout.
        poster.shutdown();
        messageHandler.removeCallbacksAndMessages(null);
        ResultCallbackReceiver observer = callObserver;
        if (observer != null) {
            observer.clearListener();
        }
        CallController callController = callManager;
        if (callController != null) {
            callController.release();
            callManager = null;
        }
        PeerConnectionHolder factoryHolder = webRtcFactoryHolder;
        if (factoryHolder != null) {
            factoryHolder.destroy();
        }
        // Releases the stats collector that the session was given at construction, after the
        // session has stopped.
        statsCollector.release();
        karaokeEngine.release();
        // The speakerphone is turned off as the screen goes, so it does not stay on after it.
        AudioRouting.setSpeakerphone((AudioManager) getSystemService(Context.AUDIO_SERVICE), false);
    }

    @Override
    protected void onPause() {
        // Pauses the periodic tasks, the session, the chat stream and karaoke playback while the
        // screen is hidden; onResume reverses these steps.
        super.onPause();
        poster.setPaused(true);
        streamSession.pause();
        PlayerDataManager controller = playerData;
        if (controller != null) {
            controller.pauseStream();
        }
        karaokeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, from requestPhoto, is handled here; the photo is taken when the first
        // requested permission was granted.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    /**
     * Resumes periodic tasks and the live badge. Without permissions it stops there. An active
     * session resumes the chat and ends the stream if it is neither connected nor resumable; an
     * inactive one starts a fresh preview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        poster.setPaused(false);
        updateLiveLayout();
        if (!PermissionUtils.hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            return;
        }
        if (streamSession.isActive()) {
            PlayerDataManager controller = playerData;
            if (controller != null) {
                controller.continueStream();
            }
            if (!streamSession.isConnected() && !streamSession.canResume()) {
                finishStream(null);
            }
        } else {
            streamSession.startPreview();
        }
        String log = "onResume complete: " + this;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so that onCreate restores the recording choice after recreation.
        bundle.putBoolean("allow-recording", recordingAllowed);
    }

    @Override
    public void setCanWrite(PlayerDataManager.WriteAccess permissions) {
        this.chatPermissions = permissions;
        commentsLayout.setCanWrite(permissions);
    }

    /**
     * Builds a checker from the "publisher.audio.system.config" setting; the finally block
     * releases it even if the check throws.
     */
    @Override
    public boolean hasAudioSystemSupport() {
        AudioDeviceChecker checker = new AudioDeviceChecker(AudioUtils.parseAudioConfig(this,
                pms.getStringValue("publisher.audio.system.config", "")));
        try {
            return checker.check();
        } finally {
            checker.release();
        }
    }

    /**
     * Message 1 carries the caller id in its data bundle under "uid", which the handler reads back
     * for each ping.
     */
    private void schedulePing(String userId, long delay) {
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("uid", userId);
        message.setData(bundle);
        messageHandler.sendMessageDelayed(message, delay);
    }

    /**
     * State 1 means a headset is plugged in; 0 and the -1 used for a missing extra both count as
     * unplugged. An active speakerphone is applied again after the route change.
     */
    private void onHeadsetStateChanged(int state) {
        karaokeView.setHeadsetState(state);
        streamSession.setHeadsetConnected(state == 1);
        if (speakerphoneEnabled) {
            AudioRouting.setSpeakerphone((AudioManager) getSystemService(Context.AUDIO_SERVICE), speakerphoneEnabled);
        }
    }

    /**
     * A null or empty effect falls back to defaultAudioEffect, which starts as "original" and can
     * be replaced by a promo's effect.
     */
    private void applyAudioEffect(String effect) {
        String value = TextUtils.isEmpty(effect) ? defaultAudioEffect : effect;
        karaokeView.setDefaultAudioEffect(value);
    }

    /**
     * Only onKaraokeClosed passes notify=true, so the overlay hears onHidden only when it asked to
     * close. Clearing uiHandler also drops a pending filters-alert fade-out.
     */
    private void closeKaraoke(boolean notify) {
        karaokeActive = false;
        slideOut(karaokeView, dataLayout, notify);
        onRippleStateChanged(karaokeView.isRippleEnabled());
        filtersAlert.setVisibility(View.GONE);
        Handler handler = this.uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Logs the block or unblock click, then tells the chat whether viewers may write.
     */
    private void setCommentsEnabled(boolean enabled) {
        ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, !enabled ? ClickStats.ClickParam.block_comments : ClickStats.ClickParam.unblock_comments,
                VideoSource.streaming);
        playerData.setMessagesAllowed(enabled);
    }

    /**
     * Posts to the UI thread so session callbacks on other threads can toggle the spinner.
     */
    public void setSpinnerVisibleOnUi(boolean visible) {
        runOnUiThread(() -> loadingSpinner.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * The tag check keeps at most one camera error dialog, and nothing is added while the activity
     * is finishing.
     */
    @Override
    public void showCameraError() {
        ThreadUtil.runOnUiThread(() -> {
            if (!isFinishing()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("ErrorOpenCameraDialogFragment") == null) {
                    DialogFragment dialog = CameraErrorDialog.createCameraErrorDialog();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(dialog, "ErrorOpenCameraDialogFragment");
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Shows the filters alert once: if it is already visible nothing happens. Otherwise it fades
     * in and a fade-out is scheduled 10000 ms later, after clearing any earlier pending fade.
     */
    @Override
    public void showFiltersAlert() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        if (filtersAlert.getVisibility() == View.VISIBLE) {
            return;
        }
        uiHandler.removeCallbacksAndMessages(null);
        filtersAlert.setListener(() -> filtersAlert.setVisibility(View.GONE));
        filtersAlert.startAnimation(fadeIn);
        filtersAlert.setVisibility(View.VISIBLE);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                CameraCaptureActivity.this.filtersAlert.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        uiHandler.postDelayed(() -> {
            RelativeLayout layout = filtersAlert;
            if (layout != null && layout.getVisibility() == View.VISIBLE) {
                filtersAlert.startAnimation(fadeOut);
            }
        }, 10000L);
    }

    @Override
    public void onKaraokeRequested() {
        if (!karaokeActive) {
            showKaraoke();
        }
    }

    /**
     * Runs on the UI thread after each camera start: it hides the spinner and connection warning,
     * shows the data layout and refreshes the mask button. Karaoke starts on its own at most once,
     * when the promo tag or title carries an auto-start hashtag.
     */
    @Override
    public void onCameraStarted() {
        runOnUiThread(() -> {
            setSpinnerVisibleOnUi(false);
            setConnectionLost(false);
            dataLayout.setVisibility(View.VISIBLE);
            updateFaceDetectButton();
            UiUtils.onControlsHidden(this);
            Promo promo = getPromoAction();
            if (promoHandled) {
                return;
            }
            // With no promo an empty hashtag is passed, so only the stream title can match; before
            // the stream starts there is no title yet, and an empty one is passed.
            if (hasKaraokeHashtag(promo == null ? "" : promo.tag, streamTitle == null ? "" : streamTitle)) {
                promoHandled = true;
                autoStartKaraoke();
            }
        });
    }

    /**
     * Maps session error codes to user text; 13 maps to the decode message and any unlisted code
     * to the unexpected-error text.
     */
    private String getErrorText(int errorCode) {
        int textRes;
        switch (errorCode) {
            case StreamSession.ERROR_NETWORK:
                textRes = R.string.error_network;
                break;
            case StreamSession.ERROR_PROTOCOL:
                textRes = R.string.error_protocol;
                break;
            case 13:
                textRes = R.string.error_decode;
                break;
            case StreamSession.ERROR_CAMERA:
                textRes = R.string.error_camera;
                break;
            case StreamSession.ERROR_INIT:
                textRes = R.string.error_init;
                break;
            default:
                textRes = R.string.error_unexpected;
                break;
        }
        return getString(textRes);
    }

    /**
     * Rotation is applied only when the caller reports a change and the preview is running.
     */
    private void updateOrientation(boolean changed) {
        if (changed && streamSession.isPreviewRunning()) {
            streamSession.updateRotation();
        }
    }

    /**
     * Anonymous users are sent to log in and the comment is dropped; an empty user id or a user
     * missing from the cache also returns false without sending. Otherwise the text is sent with
     * the current stream time.
     */
    @Override
    public boolean sendComment(String text) {
        if (AccountUtils.isAnonymous(getApplicationContext())) {
            SessionLauncher.startSessionCreate(this, true);
            return false;
        }
        String userId = AccountUtils.getUserId(getApplicationContext());
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (UserDataCache.load(getApplicationContext(), userId) == null) {
            return false;
        }
        OneLogItem.Builder builder = StatsLogger.event(StatsLogger.Collector.COLLECTOR, "chatMessage");
        builder.put("vid", streamSession.getVideoId());
        OneLog.log(builder.build());
        PlayerDataManager controller = playerData;
        // Comments are only expected after onStreamStarted has acquired a chat controller.
        if (controller == null) {
            throw new AssertionError("playerData2 is null");
        }
        return controller.sendText(text, streamSession.getStreamTime());
    }

    /**
     * Keeps the screen on once the stream is ready, since a live broadcast has no user input to
     * hold it awake.
     */
    @Override
    public void onStreamReady() {
        setSpinnerVisibleOnUi(false);
        runOnUiThread(() -> {
            loadingSpinner.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /**
     * Adds the profile picker over the container instead of replacing it.
     */
    private void showSelectProfile(User user) {
        if (!isFinishing()) {
            SelectProfileFragment fragment = SelectProfileFragment.newInstance(user);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, "SelectProfileFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * The chooser hands a picked track to the overlay and can open song search, which replaces it
     * in the same container.
     */
    @Override
    public void showChooseTrack() {
        findViewById(R.id.tracks_container).setVisibility(View.VISIBLE);
        ChooseTrackFragment fragment = ChooseTrackFragment.newInstance();
        fragment.setOnTrackListener(track -> {
            findViewById(R.id.tracks_container).setVisibility(View.GONE);
            karaokeView.playTrack(track);
        });
        fragment.setOnSearchListener(this::showTrackSearch);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.tracks_container, fragment, "ChooseTrackFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * The call audio player gets the audio system config, the "settingsName" value and the current
     * speakerphone choice. The promo player's audio is enabled too, then voice processing is
     * recomputed with the new player counted.
     */
    private void startCallAudio(String url) {
        (callAudioPlayer = new StreamPlayer(this, AudioUtils.parseAudioConfig(this, pms.getStringValue("publisher.audio.system.config", "")),
                pms.getStringValue(SettingsKeys.settingsName, ""), new PublisherLog(this), speakerphoneEnabled)).playUrl(url);
        StreamFragment playerFragment = this.promoPlayerFragment;
        if (playerFragment != null) {
            playerFragment.setAudioEnabled(true);
        }
        updateVoiceProcessing();
    }

    /**
     * The promo is stored only when given; getPromoAction then reads null for a plain launch.
     */
    public static Intent createIntent(Context context, Promo promo) {
        Intent intent = new Intent(context, CameraCaptureActivity.class);
        Bundle bundle = new Bundle();
        if (promo != null) {
            bundle.putParcelable("promo-action", promo);
        }
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Shows or hides the top shadow and informs the quality detector. Going into a lost state may
     * also pause karaoke through warnBadConnection; the badge is then refreshed.
     */
    private void setConnectionLost(boolean lost) {
        int visibility = lost ? View.VISIBLE : View.GONE;
        topShadow.setVisibility(visibility);
        QualityDetector detector = qualityDetector;
        if (detector != null) {
            detector.setNetworkBroken(lost);
        }
        warnBadConnection(lost);
        updateStatusOverlay();
    }

    @Override
    public void onKaraokeClosed() {
        closeKaraoke(true);
    }

    /**
     * A filter id listed in the "stream.filters.audio.map" PMS setting brings its audio effect and
     * a toast; other filters and null fall back to the default effect before the video filter is
     * set.
     */
    private void applyFilter(Filter filter) {
        String effect;
        if (filter == null) {
            effect = null;
        } else {
            effect = pms.getMap("stream.filters.audio.map", Collections.emptyMap()).get(filter.id);
        }
        if (effect != null) {
            Toast.makeText(this, R.string.audio_filter_alert, Toast.LENGTH_LONG).show();
        }
        applyAudioEffect(effect);
        streamSession.setFilter(filter);
    }

    @Override
    public void onCommentsCountChanged(int count) {
        commentsLayout.onCountChanged(count);
    }

    /**
     * Title matching is a case-sensitive substring test, and hashtag matching is a whole,
     * case-insensitive comparison. With the list ["#karaoke"], the title "Sing #karaoke now" or
     * the hashtag "#KARAOKE" returns true, while the title "Sing #Karaoke" alone returns false.
     * Blank entries are skipped.
     */
    private boolean hasKaraokeHashtag(String hashtag, String title) {
        List<String> hashtags = PMS.getComaSeparatedList("karaoke.hashtag.autostart", Collections.emptyList());
        for (String tag : hashtags) {
            if (title.contains(tag) && !tag.trim().isEmpty()) {
                return true;
            }
        }
        for (String tag : hashtags) {
            if (hashtag.equalsIgnoreCase(tag) && !tag.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageDeleted(String messageId) {
        commentsLayout.onMessageDeleted(messageId);
        String log = "onDeleteMessage : " + messageId;
    }

    @Override
    public void onDeleteActivity(String userId, String groupId) {
        commentsLayout.removeByAuthor(userId, groupId);
    }

    /**
     * Stats names prefix the filter id, so "sepia" is logged as "native_sepia".
     */
    String getFilterStatName(Filter filter) {
        if (filter.id.equals("")) {
            return "original";
        }
        return "native_" + filter.id;
    }

    /**
     * The warning fires only while a track picker is open and the connection is lost; karaoke is
     * then paused and a toast explains why.
     */
    private void warnBadConnection(boolean visible) {
        if ((getSupportFragmentManager().findFragmentByTag("TrackSearchFragment") != null
                || getSupportFragmentManager().findFragmentByTag("ChooseTrackFragment") != null) && visible) {
            karaokeView.pause();
            Toast.makeText(this, R.string.bad_connection_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one alive ping for a caller through the chat; it does nothing once the chat controller
     * is gone.
     */
    public void sendCallPing(String userId) {
        PlayerDataManager controller = playerData;
        if (controller != null) {
            controller.alive(userId);
        }
    }

    /**
     * Detection events arrive off the UI thread; each one is posted, and only "palmdetect" shows
     * the palm hint while other events are ignored.
     */
    private void onDetectionEvents(String[] events) {
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                for (String event : events) {
                    if (!event.equals("facedetect") && event.equals("palmdetect")) {
                        CameraCaptureActivity.this.showPalmHelper();
                    }
                }
            }
        });
    }

    /**
     * Replaces the container with the processing screen, and removes the promo player in the same
     * transaction so both change together.
     */
    public void showProcessStream(String videoId, String link) {
        if (!isFinishing()) {
            Fragment fragment = ProcessStreamFragment.newInstance(videoId, userProfile, selectedGroup, link, true, streamTitle, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "ProcessStreamFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            StreamFragment playerFragment = this.promoPlayerFragment;
            if (playerFragment != null) {
                transaction.remove(playerFragment);
                this.promoPlayerFragment = null;
            }
            transaction.commit();
        }
    }

    /**
     * The on/off pairs share a handler: the comments item enables messages only for
     * menu_on_comments, and the beauty and karaoke items toggle their current state.
     */
    @Override
    public void onMenuSheetItemClicked(int itemId) {
        switch (itemId) {
            case R.id.menu_donation_target:
                DonationTargetDialog.newInstance(donationTarget).show(getSupportFragmentManager(), "DonationTargetDialog");
                break;
            case R.id.menu_flashlight:
                toggleFlashlight();
                break;
            case R.id.menu_karaoke:
            case R.id.menu_karaoke_active:
            case R.id.menu_karaoke_ripple:
            case R.id.menu_karaoke_ripple_filters:
                toggleKaraoke();
                break;
            case R.id.menu_off_beauty:
            case R.id.menu_on_beauty:
                toggleBeauty();
                break;
            case R.id.menu_off_comments:
            case R.id.menu_on_comments:
                setCommentsEnabled(itemId == R.id.menu_on_comments);
                break;
            case R.id.menu_photo:
                requestPhoto();
                break;
            // Sharing needs the link from onStreamStarted; before it arrives the share item does
            // nothing.
            case R.id.menu_share:
                {
                    String link = shareLink;
                    if (link != null) {
                        ShareUtils.shareText(this, link, streamTitle);
                        StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, ShareMethod.link.toString(), new String[0]);
                    }
                    break;
                }
            case R.id.menu_video_filters:
                toggleFilters(FilterType.filters);
                break;
            default:
                break;
        }
    }

    /**
     * The session's report counts only when the device also declares a camera flash.
     */
    @Override
    public void onFlashAvailable(boolean available) {
        flashAvailable = available && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onFilterClicked(Filter filter, int position) {
        pendingMaskId = null;
        // A remote mask that is not downloaded yet, or the "testing" id, which is always fetched
        // again, starts a download and is remembered as pending. onItemReady applies it when
        // the download finishes. The scroll and the stats event below are skipped in that case.
        if (filterManager.isCached(filter.id)) {
            if (!filter.isAvailable() && (!filterManager.isDownloaded(filter.id) || filter.id.equals("testing"))) {
                filterManager.startDownload(filter.id);
                filtersAdapter.notifyDataSetChanged();
                pendingMaskId = filter.id;
                return;
            }
            applyFilter(filter);
        } else {
            applyFilter(filter);
        }
        // With items 2 to 5 visible, tapping 5 also scrolls to 6 and tapping 2 also scrolls to 1;
        // tapping 0 only centres on 0.
        LinearLayoutManager layoutManager = (LinearLayoutManager) filtersRecycler.getLayoutManager();
        // After centring on the tapped item, it scrolls one further past findLastVisibleItemPosition()
        // or one back before findFirstVisibleItemPosition(), except at position 0, so a neighbour of
        // the tapped item stays in view.
        filtersRecycler.smoothScrollToPosition(position);
        if (position >= layoutManager.findLastVisibleItemPosition()) {
            filtersRecycler.smoothScrollToPosition(position + 1);
        } else if (position <= layoutManager.findFirstVisibleItemPosition() && position > 0) {
            filtersRecycler.smoothScrollToPosition(position - 1);
        }
        StatsLogger.sendEvent(StatsLogger.Collector.COLLECTOR, "select_filter", "param",
                getFilterStatName(streamSession.getCurrentFilter()), "vid", streamSession.getVideoId());
    }

    /**
     * Any karaoke state change is reported to onRippleStateChanged with the overlay's ripple flag.
     */
    @Override
    public void onKaraokeStateChanged(boolean active) {
        onRippleStateChanged(karaokeView.isRippleEnabled());
    }

    /**
     * Announces the song start in the chat with its id and the stream time; this needs both a chat
     * controller and a session.
     */
    @Override
    public void onKaraokeStarted(long songId) {
        StreamSession session = this.streamSession;
        PlayerDataManager controller = playerData;
        if (controller != null && session != null) {
            controller.sendSystemMessage("START", songId, session.getStreamTime());
        }
    }

    /**
     * A reconnect shows the connection warning and spinner only while streaming; before going live
     * it is ignored.
     */
    @Override
    public void onReconnecting() {
        runOnUiThread(() -> {
            if (streaming) {
                setConnectionLost(true);
                setSpinnerVisibleOnUi(true);
            }
        });
    }

    @Override
    public void onBitrateChanged(long bitrate) {
        runOnUiThread(this::updateStatusOverlay);
    }

    /**
     * Karaoke closes first because both panels slide under the data layout. After layout, the
     * strip starts one height below its place and slides up while the comments and call views move
     * up by that same height.
     */
    private void showFilters(List<Filter> filters) {
        if (karaokeActive) {
            closeKaraoke(false);
        }
        filtersAdapter.setFilters(filters);
        filtersVisible = true;
        filtersRecycler.setVisibility(View.VISIBLE);
        UiUtils.runAfterLayout(filtersRecycler, () -> {
            ViewGroup recycler = this.filtersRecycler;
            recycler.setTranslationY(recycler.getMeasuredHeight());
            this.filtersRecycler.animate().translationY(0.0F).setListener(null);
            dataLayout.animate().translationY(-this.filtersRecycler.getMeasuredHeight());
            rtcCallRoot.animate().translationY(-this.filtersRecycler.getMeasuredHeight());
        });
        MyTracker.trackEvent("show_masks");
    }

    /**
     * For each id the server lists: a cached entry without a URL reuses the built-in scene with
     * the server's title and preview, but only if that id is built in. A cached entry with a URL
     * is used as downloaded, an uncached built-in id uses the local filter, and an unknown id is
     * dropped.
     */
    private List<Filter> buildFilterList(List<ServerFilterItem> entries, List<Filter> defaults) {
        List<Filter> result = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (ServerFilterItem entry : entries) {
            ids.add(entry.getId());
        }
        for (String id : ids) {
            FilterListCache.CacheItem cached = filterManager.getCacheItem(id);
            if (cached != null) {
                if (cached.url == null) {
                    Filter local = filterLookup.get(id);
                    if (local != null) {
                        Filter remote = cached.download;
                        result.add(new Filter(id, 0, remote.title, 0, remote.previewUrl, local.sceneRes, null));
                    }
                    continue;
                }
                result.add(cached.download);
                continue;
            }
            Filter local = filterLookup.get(id);
            if (local != null) {
                result.add(local);
            }
        }
        // The extra Filter.original() entry is put at the front only when something was found. An empty
        // config therefore yields an empty list, and toggleFilters then shows nothing.
        if (result.size() > 0) {
            result.add(0, Filter.original());
        }
        String log = result.size() + " filters found";
        return result;
    }

    /**
     * Measured after layout: the view starts one height below, slides to 0, and the other view
     * rises by that height.
     */
    private void slideIn(View view, View other) {
        view.setVisibility(View.VISIBLE);
        UiUtils.runAfterLayout(view, () -> {
            view.setTranslationY(view.getMeasuredHeight());
            view.animate().translationY(0.0F).setListener(null);
            other.animate().translationY(-view.getMeasuredHeight());
        });
    }

    /**
     * A promo launch goes straight to the promo screen, a user with groups first chooses a
     * profile, and any other user gets the stream setup screen.
     */
    private void onUserLoaded(User user) {
        Promo promo = getPromoAction();
        if (promo != null) {
            showPromoStream(user, promo);
        } else if (user.groupsCount > 0) { // AuthLoginTask stores the number of the user's groups in groupsCount
            showSelectProfile(user);
        } else {
            selectUser(user);
        }
    }

    /**
     * Tells the chat the call was refused, frees the call audio and pings, fades out the call view
     * and resets the comments call state.
     */
    @Override
    public void onCallRejected(String host, String path, String userId) {
        PlayerDataManager controller = playerData;
        if (controller != null) {
            controller.rejectCall(userId);
        }
        stopCall();
        ViewAnimations.fadeOut(callView, 200);
        commentsLayout.onCallFinished();
    }

    /**
     * Only result code 0 with a non-empty "servers" list updates the session; other codes, an
     * empty list or a destroyed session change nothing.
     */
    @Override
    public void onResult(int resultCode, Bundle bundle) {
        if (streamSession == null) {
            return;
        }
        if (resultCode == 0) {
            List<ParcelableString> servers = bundle.getParcelableArrayList("servers");
            if (servers != null && servers.size() > 0) {
                List<String> addresses = new ArrayList<>(servers.size());
                for (ParcelableString server : servers) {
                    addresses.add(server.value);
                }
                streamSession.setServers(addresses);
            }
        }
    }

    /**
     * The preview keeps the frame's proportion: a 1280×720 frame gives 1280 / 720 ≈ 1.78.
     */
    @Override
    public void onFrameSizeChanged(FrameSize frameSize) {
        ThreadUtil.post(() -> {
            AspectFrameLayout layout = previewLayout;
            double width = frameSize.getWidth();
            double height = frameSize.getHeight();
            layout.setAspectRatio(width / height);
        });
    }

    /**
     * Logs the failure as "camera.open.fail.<code>.<message>", with the message escaped by
     * StatsLogger.
     */
    @Override
    public void onCameraOpenFailed(int errorCode, String message) {
        OneLogItem.Builder builder = StatsLogger.event(StatsLogger.Collector.COLLECTOR, "error");
        builder.put("param", "camera.open.fail." + errorCode + "." + StatsLogger.escape(message));
        OneLog.log(builder.build());
    }

    /**
     * Remembers the group for the chat and donations, then opens its stream setup, prefilled with
     * the extra video's title when one is attached.
     */
    public void selectGroup(SimpleUser group) {
        if (!isFinishing()) {
            selectedGroup = group;
            CreateStreamFragment fragment = GroupPrivacyFragment.newInstance(group);
            ExtraVideo video = this.extraVideo;
            if (video != null) {
                fragment.setTitle(video.title);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "CreateUserStreamFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Sets the karaoke music level in the session's mixer; without a session it does nothing.
     */
    @Override
    public void setMusicVolume(int volume) {
        StreamSession session = this.streamSession;
        if (session == null) {
            return;
        }
        session.getAudioMixer().setMusicVolume(volume);
    }

    /**
     * Shows the quality label only with a session and a state. A poor network turns the text red,
     * with the white background only when the limit is NETWORK_BROKEN; good quality uses white
     * text on the rounded background.
     */
    private void updateConnectionIndicator(QualityInfo state) {
        if (streamSession != null && state != null) {
            connectionIndicator.setText(state.quality.getStringResId());
            if (state.poorNetwork) {
                connectionIndicator.setTextColor(getResources().getColor(R.color.red_2));
                if (state.limit == QualityLimit.NETWORK_BROKEN) {
                    connectionIndicator.setBackground(getResources().getDrawable(R.drawable.white_rounded_corners));
                } else {
                    connectionIndicator.setBackground(getResources().getDrawable(R.drawable.rounded_corners_background));
                }
            } else {
                connectionIndicator.setBackground(getResources().getDrawable(R.drawable.rounded_corners_background));
                connectionIndicator.setTextColor(getResources().getColor(R.color.white));
            }
            connectionIndicator.setVisibility(View.VISIBLE);
            return;
        }
        connectionIndicator.setVisibility(View.GONE);
    }

    /**
     * Opens the user's stream setup, prefilled with the extra video's title when one is attached;
     * onLoadFinished also calls this with a null user.
     */
    public void selectUser(User user) {
        if (!isFinishing()) {
            CreateStreamFragment fragment = UserCreateStreamFragment.newInstance(user);
            ExtraVideo video = this.extraVideo;
            if (video != null) {
                fragment.setTitle(video.title);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "CreateGroupStreamFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * The promo's mask is taken only when its tag is set. A built-in id applies at once, and a
     * cached remote mask applies if downloaded or is otherwise fetched and left pending; an id
     * found in neither does nothing. Promo flags can disable filters, masks and karaoke, and its
     * audio effect becomes the new default.
     */
    public void showPromoStream(User user, Promo promo) {
        if (!isFinishing()) {
            String maskId = null;
            if (promo != null && promo.tag != null) {
                maskId = promo.videoEffect;
            }
            if (promo != null) {
                if (promo.disableVideoFilters) {
                    filtersDisabled = true;
                }
                if (promo.disableMasks) {
                    faceDetectBlocked = true;
                }
                if (promo.disableKaraoke) {
                    this.karaokeDisabled = true;
                }
            }
            if (maskId != null) {
                Filter filter = filterLookup.get(maskId);
                if (filter != null) {
                    applyFilter(filter);
                } else {
                    FilterListCache.CacheItem entry = filterManager.getCacheItem(maskId);
                    if (entry != null) {
                        Filter remote = entry.download;
                        // An undownloaded remote mask is fetched and marked pending.
                        // onItemReady applies it when it arrives.
                        if (filterManager.isDownloaded(remote.id)) {
                            applyFilter(remote);
                        } else {
                            filterManager.startDownload(remote.id);
                            filtersAdapter.notifyDataSetChanged();
                            pendingMaskId = remote.id;
                        }
                    }
                }
            }
            if (promo != null && !TextUtils.isEmpty(promo.audioEffect)) {
                applyAudioEffect(defaultAudioEffect = promo.audioEffect);
            }
            Fragment fragment = UserPromoFragment.newInstance(user, promo);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "CreatePromoActionStreamFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Opens a viewer's profile dialog, skipping null users, empty ids and the streamer's own id.
     */
    private void openProfile(UserInfo user) {
        if (user != null && !TextUtils.isEmpty(user.userId) && !user.userId.equals(AccountUtils.getUserId(this))) {
            ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_small, VideoSource.viewers);
            FragmentManager fragmentManager = getSupportFragmentManager();
            UserProfileFragment.newInstanceFrom(user).show(fragmentManager, "profile");
        }
    }

    /**
     * Stores the setup choices, shows the start screen and starts the periodic stats and quality
     * tasks, which run until finishStream cancels them or onDestroy shuts the poster down.
     */
    public void startStream(String title, Location location, boolean record, boolean allowComments,
            Privacy privacy, ArrayList<String> tags, boolean allowDonates) {
        sessionRecord = new StreamStartParams(title, location, userProfile, selectedGroup, record, allowComments, privacy, tags,
                allowDonates);
        showInitStreamFragment();
        poster.post(statsRunnable, 10000, false);
        poster.post(statusOverlayRunnable, 1000, true);
        MyTracker.trackEvent("start_stream");
    }

    /**
     * Called once the stream exists. A promo stream switches to its offline clip and disables
     * karaoke, masks and filters. The chat subscription is replaced, the avatar chosen, and on
     * first start or restart the session is configured and publishing begins.
     */
    public void onStreamStarted(ShareInfo info, String link, String title, boolean allowRecording) {
        PromoStream promoConfig = PromoStreams.findStream(title);
        promoStream = promoConfig;
        if (promoConfig != null) {
            String url = promoConfig.offlineUrl;
            // The speakerphone is used unless voice mode is on, and voice mode also makes the
            // session capture the microphone only.
            boolean useSpeaker = speakerphoneEnabled = !PmsFlags.isVoiceMode(this);
            PromoStream current = promoStream;
            showPromoPlayer(url, current.offlineRotation, current.offlineAudio, useSpeaker);
            this.karaokeDisabled = true;
            faceDetectBlocked = true;
            filtersDisabled = true;
            streamSession.setMicOnly(PmsFlags.isVoiceMode(this));
        }
        setConnectionLost(false);
        String log = "camera started stream: " + link;
        shareLink = link;
        this.streamTitle = title;
        // A previous subscription is dropped first, so after restartStream the chat is not
        // subscribed twice.
        if (playerData != null) {
            ChatSubscriptions.getInstance(this).unsubscribe(playerData, this);
        }
        // The create answer's live info names the chat server and the streamer's chat login, as a
        // video's live info does for the player.
        VideoInfo live = info.info;
        Badge endpoint = live != null ? new Badge(live.chatServer, live.loginString, live.onlineViewers, live.donationsSupported) : null;
        // Needs userProfile to be loaded, since its uid goes into the chat request.
        Gift request = new Gift(info.id, userProfile.uid, endpoint, 0, null);
        (playerData = ChatSubscriptions.getInstance(this).subscribe(this, request, true, false, PlayerDataManager.Role.Streamer))
                .typingIntervalMs = pms.getIntValue("chat.typing.debounce.time", 1000);
        playerData.setCurrentUserId(AccountUtils.getUserId(getApplicationContext()));
        playerData.addCallback(this);
        playerData.setGroupStream(selectedGroup != null);
        // The call queue is used only when stream calls are enabled and there is no promo stream.
        if (PmsFlags.isStreamCallEnabled(this) && promoStream == null) {
            getCallManager().listener = new CallQueueListener();
        }
        commentsLayout.setDataFragment(playerData);
        StreamStartParams record = sessionRecord;
        int groupIcon = R.drawable.ic_group_empty;
        // The avatar is the group's photo when a group was chosen, otherwise the profile's;
        // without both it shows the empty profile icon.
        if (record != null && (record.group != null || record.profile != null)) {
            ImageGlideUrlView avatar = avatarView;
            StreamStartParams current = sessionRecord;
            SimpleUser group = current.group;
            avatar.loadUrl(group != null ? group.getPhotoUrl() : current.profile.getPhotoUrl(),
                    sessionRecord.group != null ? R.drawable.ic_group_empty : R.drawable.ic_profile_empty);
        } else {
            avatarView.setImageResource(R.drawable.ic_profile_empty);
        }
        StreamStartParams recordAgain = sessionRecord;
        if (recordAgain != null && (recordAgain.group != null || recordAgain.profile != null)) {
            ImageGlideUrlView avatar = avatarView;
            StreamStartParams current = sessionRecord;
            SimpleUser group = current.group;
            avatar.loadUrl(group != null ? group.getPhotoUrl() : current.profile.getPhotoUrl(),
                    sessionRecord.group == null ? R.drawable.ic_profile_empty : groupIcon);
        } else {
            avatarView.setImageResource(R.drawable.ic_profile_empty);
        }
        // The block runs when the session is not yet publishing or when a restart is pending;
        // streaming is set from isPublishing first and then forced to true inside the block.
        if (!(streaming = streamSession.isPublishing()) || sessionRestarting) {
            if (sessionRestarting) {
                // On restart the frozen last frame is dropped, the live surface shown again and
                // the listener reattached, because finishStream and onStreamError detach it.
                lastFramePreview.setImageBitmap(null);
                lastFramePreview.setVisibility(View.GONE);
                surfaceView.setVisibility(View.VISIBLE);
                streamSession.setListener(this);
                sessionRestarting = false;
            }
            streamSession.setStreamParams(info.info);
            streamSession.setMovieId(info.id);
            streamSession.setStreamKey(info.streamKey);
            streamSession.setExtraVideo(this.extraVideo);
            streaming = true;
            runOnUiThread(() -> setSpinnerVisibleOnUi(true));
            streamSession.startPublishing();
            // QualityDetector is created only after publishing starts. Until then updateStatusOverlay
            // sees null and reports no quality state.
            qualityDetector = new QualityDetector(streamSession);
            // Must follow publishing, since it also removes the start screen from the container.
            setupGestures();
            updateLiveLayout();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            commentsLayout.onStarted();
            Promo promoAction = getPromoAction();
            if (promoAction != null) {
                commentsLayout.addPromo(promoAction);
            }
            if (commentsLayout.getDonationUiController() != null) {
                commentsLayout.getDonationUiController().bindState(info, userProfile);
            }
        }
        recordingAllowed = allowRecording;
        ExtraVideo video = this.extraVideo;
        String videoId = video != null ? video.videoId : null;
        OneLog.log(StreamAnalytics.streamBegin(info.id, videoId));
    }

    /**
     * Replaces the promo player with a new clip. Its audio choice feeds voice processing, and the
     * camera preview shrinks to make room.
     */
    private void showPromoPlayer(String url, int rotation, boolean withAudio, boolean useSpeaker) {
        promoPlayerFragment = StreamFragment.newInstance(url, 0L, null, null, -1, rotation, true, useSpeaker);
        playerAudioEnabled = withAudio;
        updateVoiceProcessing();
        updatePreviewSize();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.player_container, promoPlayerFragment, "StreamFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Runs on the UI thread: it releases the call manager, freezes the last frame, stops a live
     * session and detaches its listener. It then hides the live UI, shows an error screen with
     * mapped text and turns the speakerphone off.
     */
    @Override
    public void onStreamError(int errorCode) {
        runOnUiThread(() -> {
            CallController manager = callManager;
            if (manager != null) {
                manager.release();
                callManager = null;
            }
            String log = "Error: " + errorCode;
            setSpinnerVisibleOnUi(false);
            showLastFrame();
            if (streaming) {
                streaming = false;
                streamSession.stop();
                streamSession.pause();
            }
            streamSession.setListener(null);
            dataLayout.setVisibility(View.GONE);
            resetCommentsUi();
            liveLayout.setVisibility(View.GONE);
            connectionIndicator.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
            String errorText = getErrorText(errorCode);
            Fragment fragment = StreamErrorFragment.newInstance(userProfile, selectedGroup, errorText, streamTitle);
            if (!isFinishing()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment, "ErrorStreamFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
            UiUtils.onControlsShown(this);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            removeTrackFragments();
            AudioRouting.setSpeakerphone((AudioManager) getSystemService(Context.AUDIO_SERVICE), false);
            OneLog.log(StreamAnalytics.streamError(errorText));
        });
    }

    /**
     * A goal with the same amount and the same title as the current one is ignored. Otherwise the
     * donation target is set up with weak callbacks, created on first use, that report back to
     * this activity.
     */
    @Override
    public void onTargetChosen(String title, long amount) {
        TimeSlot target = this.donationTarget;
        if (target == null || target.finalValue != amount || !TextUtils.equals(title, target.description)) {
            if (paymentCallback == null) {
                paymentCallback = new DonationHelper.WeakCallbacks(null, null, null, this);
            }
            DonationHelper.setupTarget(this, streamSession.getVideoId(), amount, title, this.donationTarget, paymentCallback);
        }
    }

    /**
     * A null time slot leaves the known goal unchanged.
     */
    @Override
    public void onTimeSlot(TimeSlot target) {
        if (target != null) {
            this.donationTarget = target;
        }
    }

    /**
     * An empty list shows nothing. Tapping the same type while it is shown hides the strip, and
     * choosing the other type swaps the list in place without hiding it first.
     */
    private void toggleFilters(FilterType type) {
        List<Filter> list;
        if (type == FilterType.masks) {
            list = getRemoteMasks();
        } else {
            list = getLocalFilters();
        }
        if (list != null && list.isEmpty()) {
            return;
        }
        if (filtersVisible && type == this.currentFilterType) {
            hideFilters();
        } else {
            this.currentFilterType = type;
            showFilters(list);
        }
    }

    /**
     * Slides the view down by its height and hides it when done, calling the overlay's onHidden
     * only when notify is true; the other view returns to 0.
     */
    private void slideOut(View view, View other, boolean notify) {
        view.animate().translationY(view.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                view.setVisibility(View.GONE);
                if (notify) {
                    CameraCaptureActivity.this.karaokeView.onHidden();
                }
            }
        });
        other.animate().translationY(0.0F);
    }

    @Override
    public Loader<ProfileData> onCreateLoader(int id, Bundle args) {
        String userId = AccountUtils.getUserId(getApplicationContext());
        // The loader reads the current account's user id at creation.
        return new UserProfileLoader(this, userId);
    }

    /**
     * Only the first result is used: once userProfile is set, later reloads only hide the spinner.
     * A missing user leads to selectUser with null.
     */
    @Override
    public void onLoadFinished(Loader<ProfileData> loader, ProfileData data) {
        User user = data == null ? null : data.user;
        if (userProfile == null) {
            userProfile = user;
            if (user != null) {
                onUserLoaded(user);
            } else {
                selectUser(user);
            }
        }
        setSpinnerVisibleOnUi(false);
    }

    /**
     * During a promo stream, SYSTEM messages that are SystemMessage objects are dropped; every
     * other message reaches the comments panel.
     */
    @Override
    public void onMessage(Message2 message) {
        if (promoStream == null || !"SYSTEM".equals(message.type) || !(message instanceof SystemMessage)) {
            commentsLayout.onMessage(message);
        }
    }

    @Override
    public void onCounts(int count, int anonymous) {
        // Only the total count is shown; the anonymous count is ignored.
        viewsCounter.setCount(count);
    }

    @Override
    public void onUserState(UserInfo user, boolean isTyping) {
        commentsLayout.onUserHighlight(user, isTyping);
        String log = "typing : " + user;
    }

    @Override
    public void onUserHighlight(UserInfo user, boolean blocked) {
        commentsLayout.onUserHighlight(user, blocked);
        String log = "onBlockedUser : " + user;
    }

    /**
     * ONLINE and OFFLINE switch the promo player between its two clips, with the speaker on only
     * when that clip has audio and voice mode is off. Call shows the incoming-call view, Hangup
     * ends the call and alive refreshes the watchdog.
     */
    @Override
    public void onCall(CallMessage event) {
        if (streamFinished) {
            return;
        }
        switch (event.callType) {
            case ONLINE:
                {
                    PromoStream promo = promoStream;
                    if (promo != null) {
                        String url = promo.onlineUrl;
                        int rotation = promo.onlineRotation;
                        boolean withAudio = promo.onlineAudio;
                        showPromoPlayer(url, rotation, withAudio, withAudio && !PmsFlags.isVoiceMode(this));
                    }
                    break;
                }
            case OFFLINE:
                {
                    PromoStream promo = promoStream;
                    if (promo != null) {
                        String url = promo.offlineUrl;
                        int rotation = promo.offlineRotation;
                        boolean withAudio = promo.offlineAudio;
                        showPromoPlayer(url, rotation, withAudio, withAudio && !PmsFlags.isVoiceMode(this));
                    }
                    break;
                }
            case Call:
                // The call view hands these back to onCallAccepted/onCallRejected: the call server
                // and stream key make the call audio URL.
                callView.showIncomingCall(event.url, event.key, event.uid);
                commentsLayout.onIncomingCall();
                ViewAnimations.fadeIn(callView, 200);
                break;
            case Hangup:
                hangUpCall();
                break;
            case alive:
                onCallAlive();
                break;
            default:
                break;
        }
    }

    /**
     * The audio URL joins host and path with a slash, so "h1" and "p2" give "h1/p2". The first
     * ping is sent at once (delay 0) and then repeats every pingPeriodMs.
     */
    @Override
    public void onCallAccepted(String host, String path, String userId) {
        PlayerDataManager controller = playerData;
        if (controller != null) {
            controller.acceptCall(userId);
            startCallAudio(host + "/" + path);
            schedulePing(userId, 0L);
            ViewAnimations.fadeOut(callView, 200);
        }
    }

    @Override
    public void onUserConnected(UserInfo user, boolean connected) {
        // The chat keeps the viewer list; it is shown again after each join or leave.
        List<UserInfo> viewers = playerData.getUsers();
        commentsLayout.updateViewers(viewers);
        viewersAdapter.setViewers(viewers);
    }

    /**
     * The karaoke overlay gets null when there is no session.
     */
    @Override
    public AudioMixer getAudioMixer() {
        StreamSession session = this.streamSession;
        return session == null ? null : session.getAudioMixer();
    }

    @Override
    public void showHeadphonesDialog(KaraokeHfDialogFragment.DismissListener listener) {
        KaraokeHfDialogFragment dialog = new KaraokeHfDialogFragment();
        dialog.setDismissListener(listener);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onKaraokeStopped(long songId) {
        StreamSession session = this.streamSession;
        PlayerDataManager controller = playerData;
        if (controller != null && session != null) {
            controller.sendSystemMessage("STOP", songId, session.getStreamTime());
        }
    }

    /**
     * Shows the online dot only with a session and a state; it is tinted white on a poor network
     * and red otherwise.
     */
    private void onQualityChanged(QualityInfo state) {
        updateConnectionIndicator(state);
        if (streamSession != null && state != null) {
            onlineView.setVisibility(View.VISIBLE);
            ViewCompat.setBackgroundTintList(onlineView, ContextCompat.getColorStateList(this, state.poorNetwork ? R.color.white : R.color.red_2));
        } else {
            onlineView.setVisibility(View.GONE);
        }
    }

    private void resetCommentsUi() {}

    private void initExtraUi() {}

    @Override
    public void onLoaderReset(Loader<ProfileData> loader) {}

    @Override
    public void onHistory(List<Message2> messages) {}

    @Override
    public void onRippleStateChanged(boolean enabled) {}

    @Override
    public void onMusicLevel(int level) {}

    @Override
    public void onVoiceLevel(int level) {}

    /**
     * The karaoke overlay's side of playback: its panels drive the backing track through the
     * capture controller, whose engine plays the downloaded track.
     */
    private class KaraokePlayback implements KaraokeOverlayView.OverlayListener {
        /**
         * Controls the karaoke backing track through the native engine that the constructor
         * attaches.
         */
        private final AudioCaptureController player = new AudioCaptureController();

        KaraokePlayback() {
            player.attachCapture(karaokeEngine);
        }

        @Override
        public MediaControl getPlayer() {
            return player;
        }

        @Override
        public void seekTo(long pts) {
            // Positions are cast to int before seeking.
            player.seekTo((int) pts);
        }

        /** The lyrics pass true when the song starts and false when it stops: the music goes into the stream meanwhile. */
        @Override
        public void setPlaying(boolean playing) {
            // Full music is volume 100 and silence 0, passed through setMusicVolume, which does
            // nothing before a session exists.
            setMusicVolume(playing ? 100 : 0);
        }

        @Override
        public void setPlaybackPosition(long pts) {
            // Negative positions are clamped, so -50 seeks to 0.
            player.seekTo((int) Math.max(0, pts));
        }

        @Override
        public void prepareTrack() {
            // The delay is recomputed before each track so a changed stored shift or PMS value
            // takes effect.
            if (pms.getBooleanValue("karaoke.enabled", false)) {
                applyKaraokeDelay();
            }
        }

        /** The lyrics' song list: the overlay closes for the song chooser. */
        @Override
        public void onClose() {
            showChooseTrack();
        }

        @Override
        public void onTrackPrepare() {
            removeTrackFragments();
        }

        @Override
        public boolean isToneEnabled() {
            return true;
        }

        @Override
        public void onEffectEnabled() {
            StatsLogger.logClick("karaoke_effect");
        }

        @Override
        public void setTone(int value) {
            player.setMusicHalfTones(value);
        }

        @Override
        public void setEffectActive(boolean active) {
            onRippleStateChanged(active || karaokeView.isRippleEnabled());
        }

        @Override
        public void onTrackLoaded(KaraokeDialogFragment.DismissListener listener) {
            KaraokeDialogFragment dialog = new KaraokeDialogFragment();
            dialog.setDismissListener(listener);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Mirrors the call queue on the ringing button and switches voice processing when calls become
     * active or end.
     */
    private class CallQueueListener implements CallController.CallListener {
        private boolean hasActiveCall;
        private int lastWaitingCount = 0;

        @Override
        public void onCallsUpdated(CallController manager, int waiting, int active) {
            // An empty queue stops and hides the button. A growing queue bounces it only if it was
            // already visible: going from 1 to 2 waiting bounces, while the first caller only
            // makes it appear.
            setActiveCall(active > 0);
            CameraCaptureActivity.this.commentsLayout.getRingingButton().ifPresent(wrapper -> wrapper.setCount(waiting));
            if (waiting <= 0 && active <= 0) {
                CameraCaptureActivity.this.commentsLayout.getRingingButton().ifPresent(wrapper -> wrapper.stop());
                CameraCaptureActivity.this.commentsLayout.setRingingButtonVisibility(false);
            } else {
                if (CameraCaptureActivity.this.commentsLayout.getRingingButtonVisibility() && waiting > lastWaitingCount) {
                    CameraCaptureActivity.this.commentsLayout.getRingingButton().ifPresent(CallButtonWrapper::startBounce);
                }
                CameraCaptureActivity.this.commentsLayout.setRingingButtonVisibility(true);
                if (waiting > 0) {
                    CameraCaptureActivity.this.commentsLayout.getRingingButton().ifPresent(wrapper -> {
                        wrapper.start();
                        // Tapping the ringing button opens the call panel, but only while a chat
                        // controller exists.
                        wrapper.setOnClickListener(view -> {
                            CameraCaptureActivity activity = CameraCaptureActivity.this;
                            if (activity.playerData != null) {
                                activity.getCallManager().showCallPanel(true);
                            }
                        });
                    });
                } else {
                    CameraCaptureActivity.this.commentsLayout.getRingingButton().ifPresent(wrapper -> wrapper.stop());
                }
            }
            // Remembers the waiting count so the next update can tell whether the queue grew.
            lastWaitingCount = waiting;
        }

        /**
         * Acts only on a change between having and not having an active call. With a factory
         * holder, the session's audio processing factory is set on the holder's thread before
         * voice processing changes; without one, only voice processing changes.
         */
        private void setActiveCall(boolean active) {
            if (active != hasActiveCall) {
                hasActiveCall = active;
                PeerConnectionHolder holder = CameraCaptureActivity.this.webRtcFactoryHolder;
                if (holder != null) {
                    holder.post(() -> {
                        CameraCaptureActivity.this.streamSession.setAudioProcessingFactory(PeerConnectionFactory.nativeGetAudioProcessingFactory());
                        CameraCaptureActivity.this.streamSession.setVoiceProcessingEnabled(hasActiveCall);
                    });
                } else {
                    CameraCaptureActivity.this.streamSession.setVoiceProcessingEnabled(hasActiveCall);
                }
            }
        }
    }

    /**
     * Immutable setup choices built only by startStream and passed to InitStreamFragment;
     * onStreamStarted reads group and profile from them for the avatar.
     */
    public static class StreamStartParams {
        final String streamTitle;
        final Location location;
        final User profile;
        final SimpleUser group;
        /** Whether the stream is recorded (InitStreamFragment's "RECORD"). */
        final boolean record;
        final boolean chatEnabled;
        public final Privacy privacy;
        final ArrayList<String> tags;
        /** Whether donations are allowed (InitStreamFragment's "DONATION"). */
        final boolean allowDonates;

        private StreamStartParams(String streamTitle, Location location, User profile, SimpleUser group, boolean record,
                boolean chatEnabled, Privacy privacy, ArrayList<String> tags, boolean allowDonates) {
            this.streamTitle = streamTitle;
            this.location = location;
            this.profile = profile;
            this.group = group;
            this.record = record;
            this.chatEnabled = chatEnabled;
            this.privacy = privacy;
            this.tags = tags;
            this.allowDonates = allowDonates;
        }
    }
}
