/*
 * Shows one stream or video inside a player screen. It loads the stream's data through a loader
 * and uses the stream's status to choose between playing it, showing a status message, showing a
 * start countdown or showing a camera processing screen. It then builds a player fragment and
 * attaches it by hand into its container. Loaded data arrives in onLoadFinished and flows through
 * handleStreamStatus and checkVideo into playVideo or playVideoAt, which post to the main thread
 * to create the player. The attached player is paused and resumed with this fragment's start and
 * stop, and detachPlayer tears it down before any replacement; a call controller and peer
 * connection holder are created lazily for in-stream calls.
 */
package ru.ok.streamer.ui.player;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Collections;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.VideoCodecInfo;

import app.log.GlobalLog;
import ok.android.api.loader.LoadError;
import ok.android.api.a.movies.SingleItemResult;
import ok.android.api.a.movies.VideoGetLoader;
import ok.android.utils.ShareUtils;
import ok.android.utils.ViewAnimations;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.model.Gender;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.o.UserInfoUtils;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.Video;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.android.onelog.OneLog;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.oom.HttpClientProvider;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.rtc.CallController;
import ru.ok.streamer.rtc.CallFlags;
import ru.ok.streamer.rtc.PeerConnectionHolder;
import ru.ok.streamer.rtc.PeerSession;
import ru.ok.streamer.stats.ShowStats;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.camera.ProcessStreamFragment;
import ru.ok.streamer.ui.donation.DonationActivity;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.player.backend.RtmpPlayer;
import ru.ok.streamer.ui.player.backend.SeamlessPlayerFragment;
import ru.ok.streamer.ui.player.backend.WebRtcPlayer;
import ru.ok.streamer.ui.player.exo.ControlsPlayer;
import ru.ok.streamer.ui.player.exo.HlsLivePlayer;
import ru.ok.streamer.ui.player.rtc.RtcPlayerFragment;
import ru.ok.streamer.ui.player.rtmp.RtmpPlayerFragment;
import ru.ok.streamer.ui.statistics.LargeStatisticFragment;
import ru.ok.streamer.ui.widget.ComplaintMovieDialog;
import ru.ok.streamer.ui.widget.timer.TimerListener;
import ru.ok.streamer.ui.widget.timer.TimerView;
import ru.ok.streamer.utils.ResourceCache;
import ru.ok.streamer.utils.glide.BlurTransformation;
import ru.ok.streamer.window.OverlayUtils;

/**
 * Hosts the player and reacts to loader results, to retry requests from the error dialog and to
 * the start countdown finishing. Once attachPlayer runs, the fields player and attachedPlayer
 * point to the same fragment, and detachPlayer clears them together.
 */
public final class StreamFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<SingleItemResult>, RepeatDialogFragment.RetryListener, TimerListener {

    public final static GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("StreamFragment");
    /**
     * Shared by every instance because it is static. postLoadingDelayed queues on it, and
     * hideLoading clears all of its pending callbacks, including ones posted by other instances of
     * this fragment.
     */
    static Handler handler = new Handler();
    private ProgressBar loadingSpinner;
    /**
     * Loaded stream data. Every menu action treats channels.get(0) as the stream shown here, and a
     * null or empty list makes those actions return early.
     */
    private ChannelsBundle videoResponse;
    /**
     * Error stub view kept after showStartTimer inflates it, so onTimerFinish can hide it later; a
     * ViewStub can be inflated only once.
     */
    private View stubView;
    private int animDuration;
    private ImageView thumb;
    private TextView deletedMessage;
    private ViewStub errorStub;
    /**
     * Player created by startPlayer or startPlayerAt; detachPlayer nulls it together with
     * attachedPlayer.
     */
    private BasePlayerFragment player;
    private MovieTag moviePhotoSize;
    private View closeButton;
    private PeerConnectionHolder rtcEngine;
    private CallController rtcCall;
    private LinearLayout rtcCallRoot;
    /**
     * Read from the stream call flag in onCreate. It gates bindPeerSession and is passed to the
     * WebRTC players.
     */
    private boolean isPlayerEnabled;
    private Stream currentVideo;
    private boolean isResumed;
    /**
     * Read from the arguments; when true, startPlayerAt skips the WebRTC player choices and goes
     * straight to the RTMP player.
     */
    private boolean rtmp;
    private RtcStreamListener callListener;
    private boolean rtmpVoice;
    private ViewGroup playerContainer;
    /**
     * Fragment whose view sits in playerContainer. It is not added through a fragment manager, so
     * this fragment drives its lifecycle calls by hand.
     */
    private BasePlayerFragment attachedPlayer;
    /**
     * Index of this page, compared with PlayerActivity.getStartPosition so that only the page
     * opened first loads and saves its response. It stays -1 until onCreate reads it.
     */
    private int videoPos = -1;

    /**
     * Requested together when a call needs camera and microphone; see checkPermissionAndPlay.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Delegates with rtmp and rtmp-voice both false.
     */
    public static StreamFragment newInstance(String movieId, long position, MovieTag moviePhotoSize,
            String logPlace, int videoPos, int bufferMs) {
        return newInstance(movieId, position, moviePhotoSize, logPlace, videoPos, bufferMs, false);
    }

    public static StreamFragment newInstance(String movieId, long position, MovieTag moviePhotoSize,
            String logPlace, int videoPos, int bufferMs, boolean rtmp) {
        return newInstance(movieId, position, moviePhotoSize,
                logPlace, videoPos, bufferMs,  rtmp, false);
    }

    /**
     * Stores every value in the argument bundle so it survives recreation. The photo size is put
     * only when non-null; otherwise onViewCreated reads null and handleStreamStatus later picks a
     * size from the stream's thumbnails.
     */
    public static StreamFragment newInstance(String streamId, long position,
            MovieTag moviePhotoSize, String logPlace,
            int videoPos, int bufferMs, boolean rtmp, boolean rtmpVoice) {
        Bundle args = new Bundle();
        StreamFragment fragment = new StreamFragment();
        args.putString("input_movie_id", streamId);
        if (moviePhotoSize != null) {
            args.putParcelable("extra_movie_photo_size", moviePhotoSize);
        }
        args.putString("log_place", logPlace);
        args.putInt("video-pos", videoPos);
        args.putLong("input_param_position", position);
        args.putInt("input_buffer_ms", bufferMs);
        args.putBoolean("rtmp", rtmp);
        args.putBoolean("rtmp-voice", rtmpVoice);
        fragment.setArguments(args);
        return fragment;
    }

    String getLogPlace() {
        return getArguments().getString("log_place");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LOG.debug("init movieId = " + getMovieId());
        // The arguments may carry an already fetched response under video-resp, which lets
        // loadVideo skip the loader.
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoResponse = bundle.getParcelable("video-resp");
            videoPos = bundle.getInt("video-pos");
        }

        this.isPlayerEnabled = PmsFlags.isStreamCallEnabled(getActivity());
        this.rtmp = getArguments().getBoolean("rtmp", false);
        this.rtmpVoice = getArguments().getBoolean("rtmp-voice", false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_stream, container, false);
        final String movieId = getMovieId();
        rtcCallRoot = view.findViewById(R.id.rtc_call_root);
        DebugLog.debug("onCreateView: movieId=" + movieId);
        androidx.fragment.app.FragmentActivity activity = getActivity();
        UiUtils.setStatusBarColor(activity, android.R.color.black);

        // Duration in milliseconds for the spinner and message fades.
        animDuration = 100;

        loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        thumb = (ImageView) view.findViewById(R.id.thumb);
        deletedMessage = (TextView) view.findViewById(R.id.video_deleted_message);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        // Inside the camera screen there is nothing to close, so the button is hidden.
        if (activity instanceof CameraCaptureActivity) {
            closeButton.setVisibility(View.GONE);
        }
        loadingSpinner.setVisibility(View.GONE);

        // After recreation, the saved response replays the status handling without a new request.
        // It is saved only for the start page; see onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_response")) {
            videoResponse = savedInstanceState.getParcelable("extra_response");
            if (videoResponse != null) {
                handleStreamStatus(videoResponse);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, after the view exists, because loadThumb writes into the thumb view.
        moviePhotoSize = getArguments().getParcelable("extra_movie_photo_size");
        loadThumb();
    }

    /**
     * Loads the preview at a quarter of its size and blurs it with radius 25; for example, a 1280
     * by 720 photo becomes 320 by 180 before blurring. Does nothing until a photo size is known.
     */
    private void loadThumb() {
        if (moviePhotoSize != null) {
            com.bumptech.glide.Glide.with(this)
                    .asBitmap()
                    .load(moviePhotoSize.getUrl())
                    .override(moviePhotoSize.getWidth() / 4, moviePhotoSize.getHeight() / 4)
                    .transform(new BlurTransformation(getActivity(), 25))
                    .into(thumb);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        // load only, if video is current one
        if (activity instanceof PlayerActivity) {
            PlayerActivity pa = (PlayerActivity) activity;
            if (videoPos == pa.getStartPosition()) {
                loadVideo();
            }
        } else if (activity instanceof CameraCaptureActivity) {
            loadVideo();
        }
    }

    /**
     * Uses the response already held when there is one. Otherwise it restarts loader 0, whose
     * result comes back in onLoadFinished; restarting rather than initialising discards any
     * earlier result for the same id.
     */
    public void loadVideo() {
        if (videoResponse != null) {
            handleStreamStatus(videoResponse);
        } else {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }

    }

    /**
     * Builds the overflow menu for the first channel and returns early while no data is loaded.
     */
    public void showMenu(View target) {
        if (videoResponse == null || videoResponse.channels.size() == 0) {
            return;
        }

        Stream vi = videoResponse.channels.get(0);
        ContextThemeWrapper wr = new ContextThemeWrapper(getActivity(), R.style.ComplaintDialog);
        PopupMenu menu = new PopupMenu(wr, target);
        Menu m = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.player, m);

        // Complaints are hidden for the viewer's own stream and for viewers without an auth token.
        if (TextUtils.equals(AccountUtils.getUserId(target.getContext()), vi.ownerId())
                || AccountUtils.isAuthTokenEmpty(target.getContext())) {
            m.findItem(R.id.menu_complaint).setVisible(false);
        }
        // The commentator entry needs both the server flag commentators.enabled and a live stream.
        if (!PMS.from(target.getContext())
                .getBooleanValue("commentators.enabled", false) || !vi.isLive()) {
            m.findItem(R.id.menu_commentator).setVisible(false);
        }
        menu.setOnMenuItemClickListener(this::onMenuItemSelected);
        menu.show();
    }

    /**
     * Returns true for every item, so the menu treats each click as consumed, including ids it
     * does not handle.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_complaint) {
            showComplaintDialog();
        } else if (item.getItemId() == R.id.menu_share) {
            share();
        } else if (item.getItemId() == R.id.menu_information) {
            showInformation();
        } else if (item.getItemId() == R.id.menu_commentator) {
            onCommentatorClick();
        }
        return true;
    }

    /**
     * Drives the call panel. With an empty user id it starts session creation instead. For a
     * stream owned by someone else, it shows the panel when the platform is below Android M or
     * both permissions are held, requests the permissions when force is set, and otherwise only
     * shows a toast. For the stream's own owner nothing happens.
     */
    private void checkPermissionAndPlay(boolean force) {
        if ("".equals(AccountUtils.getUserId(getActivity()))) {
            SessionLauncher.startSessionCreateForResult(getActivity(), true, 1488);
        } else  if (currentVideo.ownerId() == null || !currentVideo.ownerId().equals(AccountUtils.getUserId(getActivity()))){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                getRtcCall().showCallPanel(false);
            } else if (PermissionUtils.hasAllPermissions(getActivity(), permissions)) {
                getRtcCall().showCallPanel(false);
            } else if (force) {
                // The result arrives in onRequestPermissionsResult under the same code 1337.
                requestPermissions(permissions, 1337);
            } else {
                Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1337) {
            // Re-checks with force false, so a denial ends in the toast instead of asking again in
            // a loop.
            checkPermissionAndPlay(false);
        }
    }

    private void share() {
        if (videoResponse == null || videoResponse.channels.size() == 0) {
            return;
        }
        Stream vi = videoResponse.channels.get(0);
        ShareUtils.shareText(getActivity(), vi.permalink, vi.title);
        // Logs a link event after handing the permalink and title to the share sheet.
        ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, VideoEventType.link.toString());
    }


    /**
     * Asks PlayerActivity to show the mini player for the first channel, passing the player's
     * getVideoId value, or 0 when there is no player.
     */
    public void switchToPlayer() {
        if (videoResponse == null || videoResponse.channels.size() == 0) {
            return;
        }

        Stream vi = videoResponse.channels.get(0);
        Activity activity = getActivity();
        if (activity instanceof PlayerActivity) {
            long position = player != null ? player.getVideoId() : 0;
            ((PlayerActivity) activity).showMiniPlayer(vi, position);
        }
    }

    /**
     * Opens the camera screen for the first channel; only a PlayerActivity host reacts, and other
     * hosts do nothing.
     */
    public void openCommentators() {
        if (videoResponse == null || videoResponse.channels.size() == 0) {
            return;
        }

        Stream videoInfo = videoResponse.channels.get(0);
        Activity activity = getActivity();
        if (activity instanceof PlayerActivity) {
            ((PlayerActivity) activity).openCamera(videoInfo);
        }
    }

    private void showInformation() {
        if (videoResponse == null || videoResponse.channels.size() == 0) {
            return;
        }

        Stream videoInfo = videoResponse.channels.get(0);

        // Shown as a child dialog so it is tied to this fragment's lifecycle; the show is then
        // logged by stream id.
        LargeStatisticFragment.newInstance(videoInfo.id).show(getChildFragmentManager(),
                "LargeStatisticFragment");
        ShowStats.logShow(videoInfo.id);
    }

    /**
     * Logs the click before opening, so the event is recorded even when openCommentators returns
     * early for lack of data.
     */
    private void onCommentatorClick() {
        OneLog.log(ru.ok.streamer.stats.OneLog.startEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR,
                "ui_click")
                .put("param", "commentator").build());
        openCommentators();
    }

    /**
     * Uses the id from the arguments rather than the loaded data, so it works before loading
     * finishes.
     */
    private void showComplaintDialog() {
        String movieId = getMovieId();

        ComplaintMovieDialog dialog = ComplaintMovieDialog.newInstance(movieId);
        dialog.show(getChildFragmentManager(), "ComplainMovieDialog");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Activity activity = getActivity();
        // save only if video is current one
        if (activity instanceof PlayerActivity) {
            PlayerActivity pa = (PlayerActivity) activity;
            if (videoPos == pa.getStartPosition()) {
                // May store null when nothing has loaded yet; onCreateView then skips the replay
                // because it checks for null.
                outState.putParcelable("extra_response", videoResponse);
            }
        }
    }

    private String getMovieId() {
        return getArguments().getString("input_movie_id");
    }

    private int getBufferMs() {
        return getArguments().getInt("input_buffer_ms");
    }

    private long getPosition() {
        return getArguments().getLong("input_param_position");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here, and it finishes the host activity.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().finish();
        return true; // consume event
    }

    /**
     * Returns null when detached, since the loader needs an activity context.
     */
    @Override
    public Loader<SingleItemResult> onCreateLoader(int id, Bundle args) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            return new VideoGetLoader(activity, getMovieId());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<SingleItemResult> loader, SingleItemResult data) {
        if (getActivity() == null) {
            return;
        }

        // A result whose first channel id differs from the requested id is treated as not found.
        String id = getFirstVideoId(data);

        // With a typed load error the error path runs; without one, the error stub says the video
        // was deleted. The spinner is hidden in both cases.
        if ((id == null) || !id.equals(getMovieId())) {
            final LoadError loadError = data.getError();
            if (loadError != null && loadError.getType() != null) {
                showLoadError(loadError);
            } else {
                final View stub = inflateErrorStub();
                if (stub != null) {
                    final TextView textView = (TextView) stub.findViewById(R.id.text_view);
                    textView.setText(R.string.video_status_deleted);
                }
            }
            hideLoading();
        } else {
            DebugLog.debug("");
            // Stops when the fragment is removing or detached, before touching any views.
            if (!isActivityAlive(getActivity())) { // activity is already dead
                return;
            }
            if (data.hasError()) { // got error in result
                hideLoading();
                showLoadError(data.getError());
            } else { // normally got raw for screen
                // Stored so the menu actions and onSaveInstanceState can use it.
                videoResponse = data.getValue();
                handleStreamStatus(videoResponse);
            }

        }
    }

    /**
     * Returns the first channel id, or null when there is no value or the list is empty.
     */
    private String getFirstVideoId(SingleItemResult result) {
        ChannelsBundle b = result.getValue();
        if (b != null) {
            List<Stream> vinfos = b.channels;
            if (vinfos.size() > 0) {
                return vinfos.get(0).id;
            }
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<SingleItemResult> loader) {
        DebugLog.debug("");
    }

    @MainThread
    private void handleStreamStatus(@Nullable ChannelsBundle sb) {
        if (sb != null) {
            if (!sb.channels.isEmpty()) {
                Stream stream = sb.channels.get(0);
                // When no photo size was passed in, picks one from the stream thumbnails for the
                // screen width and loads the blurred preview.
                if (moviePhotoSize == null && stream != null) {
                    int width = UiUtils.getScreenWidth(getContext());
                    moviePhotoSize = Video.getPhotoSize(stream.thumbnails, width);
                    loadThumb();
                }
                hideLoading();
                // checkVideo both validates the stream and starts playback; true means a player
                // start was posted.
                if (checkVideo(stream, getPosition())) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    this.currentVideo = stream;
                } else if (stream != null) {
                    if (stream.status != MovieStatus.OFFLINE
                            && stream.status != MovieStatus.PROCESSING
                            && stream.status != MovieStatus.CREATING) {
                        // Live info may claim the case by showing a countdown or the ended text;
                        // otherwise the status toast is shown.
                        final boolean handled = stream.liveInfo != null && (handleVideoInfo(stream.liveInfo));
                        if (!handled) {
                            showStatus(stream.status);
                        }
                    } else {
                        postPlayer(sb, stream);
                    }
                }
            } else {
                showStatusMessage(R.string.video_status_deleted);
            }
        } else {
            showMessageRes(R.string.video_status_error);
        }
    }

    /**
     * Fades the message in from alpha 0. Clearing the listener drops any end action set by
     * hideMessage, which would otherwise hide the message again when this fade ends.
     */
    public void showStatusMessage(int messageId) {
        hideLoading();
        deletedMessage.setText(messageId);
        deletedMessage.setAlpha(0.0f);
        deletedMessage.setVisibility(View.VISIBLE);
        deletedMessage.animate()
                .alpha(1)
                .setDuration(animDuration)
                .setListener(null);
    }

    @MainThread
    public void hideMessage() {
        // Fades the message out and hides it only once the fade ends, skipping the hide if the
        // activity is gone or finishing.
        if (deletedMessage.getVisibility() == View.VISIBLE) {
            deletedMessage.setAlpha(1);
            deletedMessage.animate()
                    .alpha(0)
                    .setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            final androidx.fragment.app.FragmentActivity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            deletedMessage.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * A positive startTime means the stream has not started yet, and the timer gets (startTime +
     * 2) * 1000, so 10 becomes 12000. A negative endTime means the stream has ended. Returning
     * false lets the caller show the status toast.
     */
    private boolean handleVideoInfo(VideoInfo vi) {
        if (vi.startTime > 0) {
            long start = (vi.startTime + 2) * 1000;
            showStartTimer(start);
            return true;
        }
        if (vi.endTime < 0) {
            showStreamEnded();
            return true;
        }
        return false;
    }

    /**
     * Reuses the stub once it is inflated, since the same ViewStub cannot be inflated twice; the
     * timer calls back onTimerFinish.
     */
    protected void showStartTimer(long timestamp) {
        if (stubView == null) {
            stubView = inflateErrorStub();
        }
        if (stubView != null) {
            final TextView textView = (TextView) stubView.findViewById(R.id.text_view);
            textView.setText(R.string.stream_no_start);
            TimerView timerView = (TimerView) stubView.findViewById(R.id.time_view);
            timerView.startTimer(timestamp, true, this);
            timerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does not reuse stubView, so if the stub was already inflated nothing is shown.
     */
    protected void showStreamEnded() {
        View stub = inflateErrorStub();
        if (stub != null) {
            final TextView textView = (TextView) stub.findViewById(R.id.text_view);
            textView.setText(R.string.stream_end);
        }
    }

    /**
     * A ViewStub loses its parent once inflated, so this returns the new view on the first call
     * and null on every later call.
     */
    private View inflateErrorStub() {
        return errorStub != null && errorStub.getParent() != null ? errorStub.inflate() : null;
    }

    @Override
    public void onTimerFinish() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (stubView != null) {
            stubView.setVisibility(View.GONE);
            ViewAnimations.crossFade(loadingSpinner, stubView, 400);
        } else {
            showLoading();
        }
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Used by the retry dialog. It does the same reload as onTimerFinish and also checks that the
     * activity is not finishing.
     */
    private void restartLoading() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showLoading();
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Needs a user from the bundle's users, and without one nothing is shown; the group may be
     * null. Posting on the spinner defers the fragment swap to a later main-thread pass.
     */
    private void postPlayer(ChannelsBundle sb, Stream vi) {
        User user = UserInfoUtils.findUser(sb.users);
        if (user == null) {
            return;
        }
        SimpleUser group = UserInfoUtils.findGroup(sb.groups);
        loadingSpinner.post(() -> attachCameraFragment(vi, user, group));
        DonationActivity.postCloseMessage();
    }

    /**
     * Removes the hand-attached player first so the camera fragment is the only content of the
     * container. commitAllowingStateLoss lets the swap go through even after state has been saved,
     * and isAdded guards against running after detachment.
     */
    private void attachCameraFragment(Stream vi, User user, SimpleUser group) {
        Fragment f = ProcessStreamFragment.newInstance(vi.id, user, group, vi.title, false, vi.permalink, false);
        detachPlayer();
        if (isAdded()) {
            getChildFragmentManager().beginTransaction().replace(R.id.container, f).commitAllowingStateLoss();
        }
    }

    /**
     * Network and transport failures open a retry dialog. Other typed errors map to a message
     * toast, and an untyped error shows the generic error text.
     */
    private void showLoadError(LoadError error) {
        final ErrorType errorType = error.getType();
        final ServerErrorType serverErrorType = error.getDetails();

        if (errorType != null) {
            if (errorType == ErrorType.NO_INTERNET
                    || errorType == ErrorType.TRANSPORT) {
                ThreadUtil.post(() -> showErrorDialog(errorType, serverErrorType));
            } else {
                showMessageRes(ErrorUtils.getErrorMessageRes(errorType, error.getDetails()));
            }
        } else {
            showMessageRes(R.string.error);
        }
    }

    /**
     * The message comes from the error type and the server detail; RepeatDialogFragment reports a
     * retry through onRetry.
     */
    private void showErrorDialog(ErrorType type, ServerErrorType serverErrorType) {
        if (isActivityAlive(getActivity())) {
            final String message = getResources().getString(ErrorUtils.getErrorMessageRes(type, serverErrorType));
            final RepeatDialogFragment dialogFragment = RepeatDialogFragment.newInstance(message);
            dialogFragment.show(getChildFragmentManager(), "Dialog_error");
        }
    }

    @Override
    public void onRetry() {
        restartLoading();
    }

    /**
     * Records the id in PlayerActivity.openedMovieIds before any check, so rejected streams are
     * recorded too. Only OK and ONLINE pass; LIMITED_ACCESS is logged with the log place and then
     * rejected like any other status. Streams with an owner avatar stop any overlay player and
     * take the live path through playVideoAt, and the rest go through playVideo.
     */
    public boolean checkVideo(Stream videoInfo, long position) {
        if (videoInfo == null) return false;

        PlayerActivity.openedMovieIds.add(videoInfo.id);
        final MovieStatus status = videoInfo.status;
        if (status == MovieStatus.LIMITED_ACCESS) {
            OneLog.log(ru.ok.streamer.stats.OneLog.startEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "error")
                    .put("param", "player.limited.access." + getLogPlace())
                    .put("vid", videoInfo.id)
                    .build());
        }
        if (status != MovieStatus.OK && status != MovieStatus.ONLINE) {
            DebugLog.warnFormat("Bad video status: %s", status);
            return false;
        }

        if (VideoUtils.hasOwnerAvatar(videoInfo)) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                OverlayUtils.stopPlayer(activity);
            }
            // playVideoAt fails when the stream has no live info, which leads to the error toast.
            if (!playVideoAt(videoInfo, getBufferMs())) {
                showMessageRes(R.string.video_status_error);
                return false;
            }
        } else if (!playVideo(videoInfo)) {
            showMessageRes(R.string.video_status_error);
            return false;
        }

        return true;
    }

    @Override
    public void onStart() {
        // isResumed is tracked on start and stop, not on resume and pause; attachPlayer reads it
        // to decide whether to start playback at once.
        super.onStart();
        isResumed = true;
        // Resumes only a player that is not already playing, so a repeated start does not resume
        // it twice.
        if (attachedPlayer != null && !attachedPlayer.isPlaybackResumed()) {
            attachedPlayer.onReady();
            attachedPlayer.resumePlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        // Pauses the player and drops its queued messages so nothing plays while the fragment is
        // stopped.
        if (attachedPlayer != null && attachedPlayer.isPlaybackResumed()) {
            attachedPlayer.pausePlayback();
            attachedPlayer.cancelPendingMessages();
        }
    }

    @MainThread
    private void attachPlayer(BasePlayerFragment fragment) {
        // The container is looked up once and cached; getView must be non-null at this point.
        if (playerContainer == null) {
            playerContainer = (ViewGroup) getView().findViewById(R.id.container);
        }
        detachPlayer();

        attachedPlayer = fragment;
        attachedPlayer.setupPlayer(null);
        View v = attachedPlayer.createPlayerView(LayoutInflater.from(getActivity()), playerContainer, null);
        attachedPlayer.onViewCreated(v, null);
        v.setAlpha(0);
        v.animate().alpha(1).setDuration(128);
        playerContainer.addView(v);
        if (isResumed) {
            attachedPlayer.onReady();
            attachedPlayer.resumePlayback();
        }
    }

    @MainThread
    private void detachPlayer() {
        if (attachedPlayer != null) {
            if (attachedPlayer.isPlaybackResumed()) {
                attachedPlayer.pausePlayback();
                attachedPlayer.cancelPendingMessages();
            }
            attachedPlayer.releaseLoaders();
            playerContainer.removeAllViews();
            attachedPlayer.releasePlayer();
            attachedPlayer = null;
            player = null;
        }
    }

    private void showStatus(MovieStatus status) {
        showMessageRes(getStatusMessageRes(status));
    }

    /**
     * Statuses not listed, such as OK or OFFLINE, map to the unknown text.
     */
    public static int getStatusMessageRes(MovieStatus status) {
        switch (status) {
            case ERROR:
                return R.string.video_status_error;
            case UPLOADING:
                return R.string.video_status_uploading;
            case PROCESSING:
                return R.string.video_status_processing;
            case ON_MODERATION:
                return R.string.video_status_on_moderation;
            case BLOCKED:
                return R.string.video_status_blocked;
            case CENSORED:
                return R.string.video_status_censored;
            case COPYRIGHTS_RESTRICTED:
                return R.string.video_status_copyrights_restricted;
            case UNAVAILABLE:
                return R.string.video_status_unavailable;
            case LIMITED_ACCESS:
                return R.string.video_status_limited_access;
        }
        return R.string.video_status_unknown;
    }

    private void showMessageRes(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(CharSequence message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinner after a delay; the show is cancelled if hideLoading clears the shared
     * handler before it fires.
     */
    public void postLoadingDelayed(long delayMillis) {
        handler.postDelayed(this::showLoading, delayMillis);
    }


    @MainThread
    public void showLoading() {
        if (loadingSpinner != null) {
            loadingSpinner.setAlpha(0);
            loadingSpinner.setVisibility(View.VISIBLE);
            loadingSpinner.animate()
                    .alpha(1)
                    .setDuration(animDuration)
                    .setListener(null);
        }
    }

    @MainThread
    public void hideLoading() {
        if (loadingSpinner != null) {
            // Clears pending delayed shows first, so a late postLoadingDelayed cannot bring the
            // spinner back after it is hidden.
            handler.removeCallbacksAndMessages(null);
            loadingSpinner.setAlpha(1);
            loadingSpinner.animate()
                    .alpha(0)
                    .setDuration(animDuration)
                    .withEndAction(this::onLoadingHidden);
        }
    }

    /**
     * Runs when the fade-out ends: hides the spinner and resets its alpha.
     */
    private void onLoadingHidden() {
        loadingSpinner.setVisibility(View.GONE);
        loadingSpinner.setAlpha(1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            getActivity().finish();
        }
    }

    /**
     * Posts the start to the main thread and returns true; only a null stream returns false.
     */
    public boolean playVideo(Stream videoInfo) {
        if (videoInfo != null) {
            ThreadUtil.post(() -> startPlayer(videoInfo));
            return true;
        } else {
            return false;
        }
    }

    @MainThread
    private void startPlayer(Stream videoInfo) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!isActivityAlive(activity)) {
            return;
        }

        if (isCurrentVideo(videoInfo)) {
            if (player != null) {
                player.initPlayer();
                return;
            }
        }

        player = createPlayer(videoInfo);
        attachPlayer(player);
    }

    /**
     * Requires live info; the start itself is posted to the main thread.
     */
    public boolean playVideoAt(Stream videoInfo, int bufferMs) {
        if (videoInfo != null && videoInfo.liveInfo != null) {
            ThreadUtil.post(() -> startPlayerAt(videoInfo, bufferMs));
            return true;
        } else {
            return false;
        }
    }

    @MainThread
    private void startPlayerAt(Stream videoInfo, int bufferMs) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!isActivityAlive(activity)) {
            return;
        }

        // Does nothing when the same stream is already attached.
        if (isCurrentVideo(videoInfo)) {
            return;
        }

        boolean isRtcPlayerEnabled = PmsFlags.isRtcPlayerEnabled(activity);

        boolean usePlayerSwitching = PmsFlags.isSwitchingPlayerEnabled(activity);

        HardwareVideoDecoderFactory rtcVideoDecoderFactory = new HardwareVideoDecoderFactory(null);
        boolean hasHwDecoderFactory = false;
        // Scans the hardware decoder list for a codec named H264.
        for (VideoCodecInfo codec : rtcVideoDecoderFactory.getSupportedCodecs()) {
            hasHwDecoderFactory |= "H264".equals(codec.name);
        }

        player = null;
        if (hasHwDecoderFactory && !rtmp) {
            if (isRtcPlayerEnabled) {
                player = RtcPlayerFragment.newInstance(videoInfo, getLogPlace(), videoResponse, videoPos, bufferMs, getRtcEngine(), isPlayerEnabled, this);
            } else if (usePlayerSwitching) {
                Bundle args = PlayerParams.createArgs(videoInfo, 0, getLogPlace(), videoResponse, videoPos, bufferMs);
                player = new SeamlessPlayerFragment(this, getContext(), args,
                        this.isPlayerEnabled,
                        new WebRtcPlayer(getContext(), getRtcEngine(), isPlayerEnabled),
                        new RtmpPlayer(getActivity(), bufferMs));
            }
        }
        if (player == null) {
            player = RtmpPlayerFragment.newInstance(videoInfo, getLogPlace(), videoResponse,
                    videoPos, bufferMs, this, rtmpVoice);
        }
        attachPlayer(player);
    }

    /**
     * Compares ids with the stream of the current player; returns false when there is no player or
     * the stream is null.
     */
    private boolean isCurrentVideo(Stream videoInfo) {
        if (videoInfo == null) return false;
        Stream current = player != null ? player.getVideoInfo() : null;
        return current != null && TextUtils.equals(videoInfo.id, current.id);
    }

    /**
     * Live streams get the HLS player; others get the controls player, starting at the position
     * from the arguments.
     */
    private BasePlayerFragment createPlayer(Stream videoInfo) {
        return videoInfo.isLive()
                ? HlsLivePlayer.create(this, videoInfo, getLogPlace(), videoResponse, videoPos)
                : ControlsPlayer.create(this, getPosition(), videoInfo, getLogPlace(), videoResponse, videoPos);
    }

    /**
     * Restarts loader 0 with the spinner shown, as long as the fragment is still attached.
     */
    public void reloadVideo() {
        if (isActivityAlive(getActivity())) {
            showLoading();
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
        // The RTC engine is destroyed only after releaseResources has released the call that uses
        // it.
        if (rtcEngine != null) {
            rtcEngine.destroy();
            rtcEngine = null;
        }
    }

    /**
     * Skips the player and loader teardown when the fragment is removing or detached, but releases
     * the call in every case.
     */
    public void releaseResources() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (isActivityAlive(activity)) {
            showLoading();
            LoaderManager.getInstance(this).destroyLoader(0);
            detachPlayer();
        }
        if (rtcCall != null) {
            rtcCall.release();
            rtcCall = null;
        }
    }

    private boolean isActivityAlive(@Nullable Activity activity) {
        // Checks only that the activity exists and that this fragment is neither removing nor
        // detached; a finishing activity still counts as alive.
        return activity != null && !isRemoving() && !isDetached();
    }

    public boolean isPlayerPlaying() {
        return player != null && player.isBlockingOverlayShown();
    }

    public void setAudioEnabled(boolean active) {
        // Copies the field into a local before the null check and the call.
        PlayerParams player = this.player;
        if (player != null) {
            player.setActive(active);
        }
    }

    @Nullable
    public PlayerParams getPlayer() {
        return player;
    }

    void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Creates the call controller on first use. It is built from one ICE server taken from the
     * server setting rtc.rtcCall.stun, the app's HTTP client, the current player's video source
     * and the signed-in user, so getPlayer must be non-null here. The listener forwards call
     * counts to callListener and to the player's comments view, either of which may be null.
     */
    public CallController getRtcCall() {
        if (rtcCall == null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            PMS pms = PMS.from(activity);
            okhttp3.OkHttpClient httpClient = HttpClientProvider.from(activity).getHttpClient();
            String stringValue = pms.getStringValue("rtc.rtcCall.stun", "stun:stun.example");
            List<PeerConnection.IceServer> iceServers = Collections.singletonList(PeerConnection.IceServer.builder(
                    stringValue)
                    .createIceServer());
            PlayerDataManager videoSource = getPlayer().getVideoSource();

            User user = ResourceCache.load(getActivity(), AccountUtils.getUserId(getActivity()));
            UserInfo call_user;
            if (user == null) {
                DebugLog.error("call created for null user");
                call_user = null;
            } else {
                // Gender becomes 1 for MALE and 2 for anything else.
                call_user = new UserInfo(user.uid, user.name, "", user.getPhotoUrl(), user.gender == Gender.MALE ? 1 : 2);
            }
            rtcCall = new CallController(activity, httpClient, videoSource,
                    iceServers, getRtcEngine(), rtcCallRoot, call_user, false);
            rtcCall.listener = new CallController.CallListener() {
                @Override
                public void onCallsUpdated(CallController callController, int ringing, int active) {
                    if (callListener != null) {
                        callListener.onStreamSizeChanged(callController, ringing, active);
                    }
                }

                @Override
                public void onCallCountChanged(int count) {
                    if (player != null && player.commentsView != null) {
                        player.commentsView.setCallsCount(count);
                    }
                }
            };
        }
        return rtcCall;
    }

    private PeerConnectionHolder getRtcEngine() {
        // Created once per view lifetime; onDestroyView destroys it, and the next call makes a new
        // one.
        if (rtcEngine == null) {
            rtcEngine = new PeerConnectionHolder(getActivity().getApplication(), new CallFlags(
                    PmsFlags.isLegacyCallDisabled(getContext()),
                    PmsFlags.isAnyStreamFeatureEnabled(getContext())));
        }
        return rtcEngine;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rtcCall != null) {
            // Passes the orientation to the call, true for portrait.
            rtcCall.setOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    public void stopCall() {
        releaseCall();
    }

    public void releaseCall() {
        // Must run on the main thread, where the rest of this fragment also uses the controller.
        ThreadUtil.checkMainThread();
        if (rtcCall != null) {
            rtcCall.release();
            rtcCall = null;
        }
    }

    public void bindPeerSession(PeerSession peerSession) {
        // Ignored when the stream call flag was off in onCreate.
        if (isPlayerEnabled) {
            getRtcCall().bindPeerSession(peerSession);
        }
    }

    public void retryPermissions() {
        // Entry point for retrying; force true lets it request the permissions again.
        checkPermissionAndPlay(true);
    }
}
